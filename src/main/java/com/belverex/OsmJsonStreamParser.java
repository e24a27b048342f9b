/*
 * Streams OSM JSON with a fixed header, then an elements array, and reports each node, way and
 * relation to the Handler. parse walks the header by position, then reads each element. It sends
 * each element whose first field is type to parseNode, parseWay or parseRelation. Each of these
 * collects the id, coordinates, tags, node ids or relation members, and leaves the shared
 * JsonParser on the element's closing brace. parse relies on that cursor position to step to the
 * next element. A handler returning false stops everything and parse returns false with the rest
 * of the stream unread.
 */
package com.belverex;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OsmJsonStreamParser {

    public static interface Handler {
        public boolean onNode(long id, double lat, double lon, Map<String, String> tags);
        public boolean onWay(long id, List<Long> ids, Map<String, String> tags);
        public boolean onRelation(long id, ArrayList<OsmJsonStreamParser.RelationMember> members,
                                  Map<String,String> tags);
    }
    /**
     * When null, elements are still read to the end, nothing is reported, and parse returns true.
     */
    private Handler handler;

    public boolean parse(InputStream stream) throws IOException {
        JsonFactory jsonfactory = new JsonFactory();
        JsonParser jsonParser = jsonfactory.createJsonParser(stream);

        JsonToken token = jsonParser.nextToken();
        if (token == JsonToken.START_OBJECT) {
            // skip the three header fields, the last one with all its children
            token = jsonParser.nextToken();
            // nextToken steps onto a field name and nextValue onto its value. The header is
            // therefore assumed to hold exactly three fields in this order, with scalar values for
            // the first two.
            token = jsonParser.nextValue();
            token = jsonParser.nextToken();
            token = jsonParser.nextValue();
            token = jsonParser.nextToken();
            jsonParser.nextValue();
            jsonParser.skipChildren();

            // elements
            token = jsonParser.nextToken(); // elements field
            // If the fourth field is not elements, in any letter case, parse returns true without
            // any handler call.
            if (token == JsonToken.FIELD_NAME && jsonParser.getCurrentName().compareToIgnoreCase("elements") == 0) {
                token = jsonParser.nextToken();
                if (token == JsonToken.START_ARRAY) {
                    // The next token is read at the top of each pass. Because every element
                    // handler stops on its element's END_OBJECT, this lands on the next element's
                    // START_OBJECT or on END_ARRAY, which ends the loop.
                    while (token != JsonToken.END_ARRAY) {
                        token = jsonParser.nextToken();
                        if (token == JsonToken.START_OBJECT) {
                            token = jsonParser.nextToken();
                            // type has to be the first field of an element; otherwise the branch
                            // at 495 skips the whole element unreported.
                            if (token == JsonToken.FIELD_NAME && jsonParser.getCurrentName().equalsIgnoreCase("type")) {
                                token = jsonParser.nextToken();
                                String type = jsonParser.getValueAsString();
                                // Types other than node, way and relation are not passed to the
                                // handler, and their fields are skipped.
                                if (type.equalsIgnoreCase("node")) {
                                    if (!parseNode(jsonParser)) {
                                        return false;
                                    }
                                } else if (type.equalsIgnoreCase("way")) {
                                    if (!parseWay(jsonParser))
                                        return false;
                                } else if (type.equalsIgnoreCase("relation")) {
                                    if (!parseRelation(jsonParser))
                                        return false;
                                } else {
                                    skipRestOfObject(jsonParser);
                                }
                            } else if (token == JsonToken.FIELD_NAME) {
                                skipRestOfObject(jsonParser);
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * A non-static inner class, so instances belong to a parser object. Missing fields stay null,
     * 0 and null.
     */
    public class RelationMember {
        public String type;
        public long memberId;
        public String role;
    }

    /**
     * Starts right after the type value and ends on the element's END_OBJECT. Missing id, tags or
     * members reach the handler as 0, null and null, so the handler has to accept null lists and
     * maps.
     */
    private boolean parseRelation(@NotNull JsonParser jsonParser) throws IOException {
        JsonToken token;
        long id = 0;
        Map<String, String> tags = null;
        ArrayList<RelationMember> members = null;
        token = jsonParser.nextToken();
        while (token != JsonToken.END_OBJECT) {
            if (token == JsonToken.FIELD_NAME) {
                String fieldName = jsonParser.getCurrentName();
                if (fieldName.equalsIgnoreCase("id")) {
                    jsonParser.nextValue();
                    id = jsonParser.getValueAsLong();
                } else if (fieldName.equalsIgnoreCase("tags")) {
                    tags = parseTags(jsonParser);
                } else if (fieldName.equalsIgnoreCase("members")) {
                    members = parseMembers(jsonParser);
                }
            } else {
                // the value of another field, such as bounds, skipped with what it holds
                jsonParser.skipChildren();
            }
            token = jsonParser.nextToken();
        }

        if (handler != null) {
            if (!handler.onRelation(id, members, tags)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each nextToken lands on a field name or a value. skipChildren jumps a nested object or array
     * to its matching end and does nothing for scalars, so only the element's own END_OBJECT stops
     * the loop.
     */
    private void skipRestOfObject(@NotNull JsonParser jsonParser) throws IOException {
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            jsonParser.skipChildren();
        }
    }

    @Nullable
    private ArrayList<RelationMember> parseMembers(@NotNull JsonParser jsonParser) throws IOException {
        JsonToken token;
        ArrayList<RelationMember> members = null;
        token = jsonParser.nextToken();
        if (token == JsonToken.START_ARRAY) {
            while (token != JsonToken.END_ARRAY) {
                token = jsonParser.nextToken();
                if (token == JsonToken.START_OBJECT) {
                    RelationMember member = new RelationMember();
                    // Unknown fields follow the same pattern as the element loops: their value
                    // arrives as the next token and is skipped if nested. The member's END_OBJECT
                    // ends the loop, and skipChildren does nothing on it.
                    while (token != JsonToken.END_OBJECT) {
                        token = jsonParser.nextToken();
                        if (token == JsonToken.FIELD_NAME) {
                            String fieldName = jsonParser.getCurrentName();
                            if (fieldName.equalsIgnoreCase("type")) {
                                jsonParser.nextValue();
                                member.type = jsonParser.getValueAsString();
                            } else if (fieldName.equalsIgnoreCase("ref")) {
                                jsonParser.nextValue();
                                member.memberId = jsonParser.getValueAsLong();
                            } else if (fieldName.equalsIgnoreCase("role")) {
                                jsonParser.nextValue();
                                member.role = jsonParser.getValueAsString();
                            }
                        } else {
                            jsonParser.skipChildren();
                        }
                    }
                    // Created lazily, so an empty members array yields null rather than an empty
                    // list.
                    if (members == null)
                        members = new ArrayList<RelationMember>();
                    members.add(member);
                }
            }
        }

        return members;
    }

    private boolean parseWay(@NotNull JsonParser jsonParser) throws IOException {
        JsonToken token;
        long id = 0;
        ArrayList<Long> ids = null;
        Map<String, String> tags = null;
        token = jsonParser.nextToken();
        // A known field's value is consumed in place, so the following nextToken reaches the next
        // field name. For an unknown field, the name passes through unhandled and its value,
        // arriving next, goes to the else branch. If a field repeats, the later value wins.
        while (token != JsonToken.END_OBJECT) {
            if (token == JsonToken.FIELD_NAME) {
                String fieldName = jsonParser.getCurrentName();
                if (fieldName.equalsIgnoreCase("id")) {
                    jsonParser.nextValue();
                    id = jsonParser.getValueAsLong();
                } else if (fieldName.equalsIgnoreCase("tags")) {
                    tags = parseTags(jsonParser);
                } else if (fieldName.equalsIgnoreCase("nodes")) {
                    ids = parseIds(jsonParser);
                }
            } else {
                jsonParser.skipChildren();
            }
            token = jsonParser.nextToken();
        }

        if (handler != null) {
            if (!handler.onWay(id, ids, tags)) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    private ArrayList<Long> parseIds(@NotNull JsonParser jsonParser) throws IOException {
        JsonToken token;
        ArrayList<Long> ids=null;
        token = jsonParser.nextToken();
        if (token == JsonToken.START_ARRAY) {
            while (token != JsonToken.END_ARRAY) {
                token = jsonParser.nextToken();
                if (token == JsonToken.VALUE_NUMBER_INT ) {
                    if (ids == null){
                        ids = new ArrayList<Long>();
                    }
                    ids.add(jsonParser.getValueAsLong());
                }
            }
        }
        return ids;
    }

    /**
     * A node without lat or lon is reported at 0, and one without tags gets null.
     */
    private boolean parseNode(@NotNull JsonParser jsonParser) throws IOException {
        JsonToken token;
        long id=0;
        double lon=0,lat=0;
        Map<String,String> tags = null;
        token = jsonParser.nextToken();
        while (token != JsonToken.END_OBJECT) {
            if (token == JsonToken.FIELD_NAME) {
                String fieldName = jsonParser.getCurrentName();
                if (fieldName.equalsIgnoreCase("id")) {
                    jsonParser.nextValue();
                    id = jsonParser.getValueAsLong();
                } else if (fieldName.equalsIgnoreCase("lat")) {
                    jsonParser.nextValue();
                    lat = jsonParser.getValueAsDouble();
                } else if (fieldName.equalsIgnoreCase("lon")) {
                    jsonParser.nextValue();
                    lon = jsonParser.getValueAsDouble();
                } else if (fieldName.equalsIgnoreCase("tags")) {
                    tags = parseTags(jsonParser);
                }
            } else {
                jsonParser.skipChildren();
            }
            token = jsonParser.nextToken();
        }

        if (handler != null){
            if (!handler.onNode(id, lat, lon, tags)){
                return false;
            }
        }

        return true;
    }

    @Nullable
    private Map<String, String> parseTags(@NotNull JsonParser jsonParser) throws IOException {
        Map<String, String> tags = null;
        JsonToken token;
        token = jsonParser.nextToken();
        if (token == JsonToken.START_OBJECT) {
            while (token != JsonToken.END_OBJECT) {
                token = jsonParser.nextToken();
                if (token == JsonToken.FIELD_NAME) {
                    String tagName = jsonParser.getCurrentName();
                    jsonParser.nextValue();
                    String tagValue = jsonParser.getValueAsString();
                    if (tags == null){
                        tags = new HashMap<String, String>();
                    }
                    tags.put(tagName, tagValue );
                }
            }
        }
        return tags;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
