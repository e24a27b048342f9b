/*
 * Reads a Nominatim JSON search result as a stream: a top-level array of place objects. From each
 * object it collects display_name, lat, lon and the four boundingbox numbers and passes them to
 * the Handler. A handler returning false stops reading at once and makes parse return false. Input
 * that does not start with an array yields true with no callbacks. Field names match
 * case-insensitively.
 */
package com.belverex;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;

public class NominatimJsonStreamParser {
    static public interface Handler {
        public boolean onObject(String name, double lat, double lon, double top, double bottom, double left, double right);
    }
    /**
     * If this is null the input is still walked through, but nothing is reported and parse returns
     * true.
     */
    private Handler handler;

    public boolean parse(InputStream stream) throws IOException{
        JsonFactory jsonfactory = new JsonFactory();
        JsonParser jsonParser = jsonfactory.createJsonParser(stream);

        JsonToken token = jsonParser.nextToken();
        if (token == JsonToken.START_ARRAY) {
            token = jsonParser.nextToken();
            while (token != JsonToken.END_ARRAY){
                if (token == JsonToken.START_OBJECT){
                    token = jsonParser.nextToken();
                    String name = null;
                    // Values passed on when a field is missing: name null, coordinates and box
                    // entries 0.
                    double bb[] = new double[4];
                    double lon = 0, lat= 0;
                    while (token != JsonToken.END_OBJECT){
                        if (token == JsonToken.FIELD_NAME){
                            String fieldName = jsonParser.getCurrentName();
                            if (fieldName.equalsIgnoreCase("lat")){
                                // Jackson's getValueAsDouble also parses numeric text, so quoted
                                // coordinates are read; unparsable values give 0.
                                jsonParser.nextValue();
                                lat = jsonParser.getValueAsDouble();
                            } else if (fieldName.equalsIgnoreCase("lon")){
                                jsonParser.nextValue();
                                lon = jsonParser.getValueAsDouble();
                            } else if (fieldName.equalsIgnoreCase("display_name")){
                                name = jsonParser.nextTextValue();
                            } else if (fieldName.equalsIgnoreCase("boundingbox")){
                                token = jsonParser.nextToken();
                                if (token == JsonToken.START_ARRAY){
                                    int i=0;
                                    token = jsonParser.nextToken();
                                    while (token != JsonToken.END_ARRAY){
                                        bb[i] = jsonParser.getValueAsDouble();
                                        i++;
                                        token = jsonParser.nextToken();
                                    }
                                }
                            }
                        } else {
                            // the value of another field, such as address, skipped with what it
                            // holds
                            jsonParser.skipChildren();
                        }
                        // After a known field's value has been read, this moves to the next field
                        // name. After an unknown field name, it moves onto that field's value,
                        // which the else branch handles on the next pass.
                        token= jsonParser.nextToken();
                    }

                    if (handler != null) {
                        // The box array is read as bottom, top, left, right. Example:
                        // ["52.1","52.3","13.0","13.5"] gives top 52.3, bottom 52.1, left 13.0,
                        // right 13.5.
                        if (!handler.onObject(name, lat, lon, bb[1], bb[0], bb[2], bb[3])){
                            return false;
                        }
                    }

                }
                // Entries of the top array that are not objects are passed over here.
                token = jsonParser.nextToken();
            }
        }
        return true;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
