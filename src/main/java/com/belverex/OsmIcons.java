/*
 * Loads a fixed set of drawable resources into static storage, so that each icon can be reached
 * either through a package-private field or by a string key in the public map. The single method,
 * init, works through the resources one after another. Each step asks the Context's Resources for
 * one drawable, assigns it to its field, then puts that same object into m_map under a key spelled
 * like the field. Before init runs, the fields are null and the map is empty, so any lookup has to
 * come after it. The map and fields are shared static state that init writes without any locking.
 */
package com.belverex;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.belverex.offlinemaps.R;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every member is static, so the icons are held once per loaded class rather than once per object.
 * They stay reachable for as long as the class does, because the map and the fields keep strong
 * references to them.
 */
public class OsmIcons {

    /**
     * Built empty when the class initializes, which is what keeps it non-null before init; until
     * init has run, get returns null for every key. Keys are exact, case-sensitive field names:
     * after init, get("peak_small") yields the drawable, while get("Peak_Small") or get("peak
     * small") yields null. The field is public and not final, so assigning a different map here
     * would leave the static fields holding drawables that the new map may lack.
     */
    @NotNull
    public static Map<String, Drawable> m_map = new HashMap<>();

    /**
     * Package-private and null until init assigns it. Code in com.belverex that reads these fields
     * directly must not run before init. The field holds the same object that m_map holds under
     * the same name.
     */
    @Nullable static Drawable wpt8;
    /**
     * Fields are declared in a different order from the one init loads them in. Each is assigned
     * independently, so neither order affects the result once init completes.
     */
    @Nullable static Drawable viewpoint;
    @Nullable static Drawable bar;
    @Nullable static Drawable peak_small;
    @Nullable static Drawable roundabout_left;
    @Nullable static Drawable wine_tavern;
    @Nullable static Drawable informationoffice;
    @Nullable static Drawable home;
    @Nullable static Drawable recycling;
    @Nullable static Drawable table;
    @Nullable static Drawable hinduism;
    @Nullable static Drawable riding;
    @Nullable static Drawable information;
    @Nullable static Drawable shell;
    @Nullable static Drawable rapid_train;
    @Nullable static Drawable locality;
    /**
     * The series one_star to five_star is declared in scattered places and loaded at separate
     * points in init, so all five keys are present only once init has run to the end.
     */
    @Nullable static Drawable one_star;
    @Nullable static Drawable geocache;
    @Nullable static Drawable chapel;
    @Nullable static Drawable taoism;
    @Nullable static Drawable tram;
    @Nullable static Drawable wep;
    @Nullable static Drawable bridge_car;
    @Nullable static Drawable food;
    @Nullable static Drawable playground;
    @Nullable static Drawable museum;
    @Nullable static Drawable traffic_jam;
    @Nullable static Drawable place;
    @Nullable static Drawable pool;
    @Nullable static Drawable butterfly;
    /**
     * The numbered fields wpt1 to wpt9 are set at widely separated points of init. If a load
     * throws midway, some of them can be set while others are still null.
     */
    @Nullable static Drawable wpt1;
    @Nullable static Drawable hydro;
    @Nullable static Drawable city;
    @Nullable static Drawable misc;
    @Nullable static Drawable nature_reserve;
    @Nullable static Drawable muslim;
    @Nullable static Drawable hotel;
    /**
     * The three motorway shield fields are independent resources with independent keys. The
     * trailing digit is part of the key, so "motorway_shield" does not find motorway_shield2.
     */
    @Nullable static Drawable motorway_shield2;
    @Nullable static Drawable sightseeing;
    @Nullable static Drawable trash;
    @Nullable static Drawable trees;
    @Nullable static Drawable pedestrian;
    @Nullable static Drawable barn;
    @Nullable static Drawable omv;
    @Nullable static Drawable basketball;
    @Nullable static Drawable primary;
    @Nullable static Drawable transport;
    @Nullable static Drawable sauna;
    @Nullable static Drawable dart;
    @Nullable static Drawable mc_donalds;
    @Nullable static Drawable doctor;
    @Nullable static Drawable handicapped;
    @Nullable static Drawable turntable;
    @Nullable static Drawable parking;
    @Nullable static Drawable post_box;
    @Nullable static Drawable confectioner;
    /**
     * Distinct from wptyellow: the map does no prefix or partial matching, so "yellow" and
     * "wptyellow" are two unrelated entries.
     */
    @Nullable static Drawable yellow;
    @Nullable static Drawable cycling;
    @Nullable static Drawable wlan;
    @Nullable static Drawable icecream;
    @Nullable static Drawable hookup;
    /**
     * Held like any other entry. Nothing in this class hands it out for a missing key, so a lookup
     * of a name that was never put still yields null from m_map.
     */
    @Nullable static Drawable empty;
    @Nullable static Drawable wpt7;
    /**
     * The trailing underscore belongs to both the resource name and the key, so a lookup spelled
     * "tag" without it returns null.
     */
    @Nullable static Drawable tag_;
    @Nullable static Drawable deprecated;
    @Nullable static Drawable bicycling;
    @Nullable static Drawable fuel;
    @Nullable static Drawable tower;
    @Nullable static Drawable texaco;
    @Nullable static Drawable jainism;
    @Nullable static Drawable swimming;
    @Nullable static Drawable wptgreen;
    @Nullable static Drawable restriction;
    @Nullable static Drawable indoor_pool;
    @Nullable static Drawable harbour;
    @Nullable static Drawable nonfree;
    /**
     * An ordinary entry like the rest. A caller that wants a fallback image has to fetch it by its
     * own key when get returns null for the name it first asked for.
     */
    @Nullable static Drawable no_icon;
    @Nullable static Drawable motorway_shield3;
    @Nullable static Drawable no_smoking;
    @Nullable static Drawable proposed;
    @Nullable static Drawable airport;
    @Nullable static Drawable construction;
    @Nullable static Drawable church;
    @Nullable static Drawable dog;
    @Nullable static Drawable restaurant;
    @Nullable static Drawable incline;
    @Nullable static Drawable toll_booth;
    @Nullable static Drawable mormon;
    @Nullable static Drawable fossil;
    @Nullable static Drawable cemetery;
    @Nullable static Drawable memorial;
    @Nullable static Drawable accommodation;
    @Nullable static Drawable golf;
    @Nullable static Drawable aldi;
    @Nullable static Drawable nuclear;
    @Nullable static Drawable bacon_and_eggs;
    @Nullable static Drawable lighthouse;
    @Nullable static Drawable ferry_car;
    @Nullable static Drawable towing;
    @Nullable static Drawable motorway_shield;
    @Nullable static Drawable restarea_toilets;
    @Nullable static Drawable unknown;
    @Nullable static Drawable garden;
    @Nullable static Drawable no_right_turn;
    @Nullable static Drawable telephone;
    @Nullable static Drawable waypoint;
    @Nullable static Drawable no_u_turn;
    @Nullable static Drawable alpha_flag;
    @Nullable static Drawable aral;
    @Nullable static Drawable car_sharing;
    @Nullable static Drawable ford;
    @Nullable static Drawable jet;
    @Nullable static Drawable kiteflying;
    @Nullable static Drawable beverages;
    @Nullable static Drawable leisure;
    @Nullable static Drawable drawbridge;
    @Nullable static Drawable laundry;
    @Nullable static Drawable chimney;
    @Nullable static Drawable service;
    @Nullable static Drawable green;
    @Nullable static Drawable sixt;
    @Nullable static Drawable viaduct;
    @Nullable static Drawable hiking;
    /**
     * Differs from service by one letter. Both are separate keys and resources, so a typo between
     * them quietly selects the other icon instead of failing.
     */
    @Nullable static Drawable services;
    @Nullable static Drawable bridge;
    @Nullable static Drawable chalet;
    @Nullable static Drawable motorway_junction;
    @Nullable static Drawable five_star;
    @Nullable static Drawable town;
    @Nullable static Drawable eye_specialist;
    @Nullable static Drawable dive_flag;
    @Nullable static Drawable agip;
    @Nullable static Drawable fon;
    @Nullable static Drawable motel;
    @Nullable static Drawable pub;
    @Nullable static Drawable atm;
    @Nullable static Drawable pier;
    @Nullable static Drawable farm;
    @Nullable static Drawable caravan;
    @Nullable static Drawable settlement;
    @Nullable static Drawable bahai;
    @Nullable static Drawable wptred;
    @Nullable static Drawable cafe;
    @Nullable static Drawable aldi_nord;
    @Nullable static Drawable anchor;
    @Nullable static Drawable emergency;
    @Nullable static Drawable wpt6;
    @Nullable static Drawable four_star;
    @Nullable static Drawable bollard_bw;
    @Nullable static Drawable buddhism;
    @Nullable static Drawable veterinary;
    @Nullable static Drawable dead_end;
    @Nullable static Drawable university;
    @Nullable static Drawable bunker;
    @Nullable static Drawable stripclub;
    @Nullable static Drawable weir;
    @Nullable static Drawable turning_circle;
    @Nullable static Drawable wind;
    @Nullable static Drawable car;
    @Nullable static Drawable toilets;
    @Nullable static Drawable wayside_cross;
    @Nullable static Drawable exchange;
    @Nullable static Drawable people;
    @Nullable static Drawable no_left_turn;
    @Nullable static Drawable monument;
    @Nullable static Drawable ruins;
    @Nullable static Drawable snacks;
    @Nullable static Drawable bollard;
    @Nullable static Drawable nautical;
    @Nullable static Drawable dump_station;
    @Nullable static Drawable pharmacy;
    @Nullable static Drawable lock_closed;
    @Nullable static Drawable aqueduct;
    @Nullable static Drawable reservoir_covered;
    @Nullable static Drawable ticket_machine;
    @Nullable static Drawable bump;
    @Nullable static Drawable motorbike;
    @Nullable static Drawable tennis;
    @Nullable static Drawable optician;
    @Nullable static Drawable guest_house;
    @Nullable static Drawable shelter;
    @Nullable static Drawable education;
    @Nullable static Drawable health;
    /**
     * Holds a single icon and has no link to m_map, except that init stores it there under the key
     * "map".
     */
    @Nullable static Drawable map;
    @Nullable static Drawable catholic;
    @Nullable static Drawable traffic_light;
    @Nullable static Drawable kindergarten;
    @Nullable static Drawable multi_storey;
    @Nullable static Drawable helipad;
    @Nullable static Drawable crossing_small;
    @Nullable static Drawable road_works;
    @Nullable static Drawable drinking_water;
    @Nullable static Drawable protestant;
    @Nullable static Drawable kiosk;
    @Nullable static Drawable rental;
    @Nullable static Drawable hostel;
    @Nullable static Drawable orthodox;
    @Nullable static Drawable shop;
    @Nullable static Drawable fruits;
    @Nullable static Drawable japanese;
    @Nullable static Drawable gasometer;
    @Nullable static Drawable shinto;
    @Nullable static Drawable rendering;
    @Nullable static Drawable crossing;
    @Nullable static Drawable no_straight_on;
    @Nullable static Drawable wastewater;
    @Nullable static Drawable music;
    @Nullable static Drawable castle;
    @Nullable static Drawable sport;
    @Nullable static Drawable wastewater_plant;
    @Nullable static Drawable lock_open;
    @Nullable static Drawable bridge_train;
    @Nullable static Drawable vehicle;
    @Nullable static Drawable burger_king;
    @Nullable static Drawable bicycle;
    @Nullable static Drawable lidl;
    @Nullable static Drawable zebra_crossing;
    @Nullable static Drawable park;
    @Nullable static Drawable spring;
    @Nullable static Drawable trash_bin;
    @Nullable static Drawable wpt9;
    @Nullable static Drawable survey_point;
    @Nullable static Drawable island;
    @Nullable static Drawable three_star;
    @Nullable static Drawable kaufland;
    @Nullable static Drawable zoo;
    @Nullable static Drawable camping;
    @Nullable static Drawable bridge_pedestrian;
    @Nullable static Drawable marina;
    @Nullable static Drawable plant;
    @Nullable static Drawable pizza;
    @Nullable static Drawable flying;
    @Nullable static Drawable vr_bank;
    @Nullable static Drawable bus;
    @Nullable static Drawable shelter_bw;
    @Nullable static Drawable post_office;
    @Nullable static Drawable exit;
    @Nullable static Drawable firebrigade;
    @Nullable static Drawable ferry_pedestrian;
    @Nullable static Drawable red;
    @Nullable static Drawable hospital;
    @Nullable static Drawable closed;
    @Nullable static Drawable peak;
    @Nullable static Drawable cinema;
    @Nullable static Drawable danger;
    @Nullable static Drawable tunnel;
    @Nullable static Drawable wptblue;
    @Nullable static Drawable airfield;
    @Nullable static Drawable archaeological;
    @Nullable static Drawable bank;
    @Nullable static Drawable battlefield;
    @Nullable static Drawable biergarten;
    @Nullable static Drawable bunny;
    @Nullable static Drawable butcher;
    @Nullable static Drawable capital;
    @Nullable static Drawable caution;
    @Nullable static Drawable centre;
    @Nullable static Drawable common;
    @Nullable static Drawable computers;
    @Nullable static Drawable convenience;
    @Nullable static Drawable crane;
    @Nullable static Drawable diy_store;
    @Nullable static Drawable door;
    @Nullable static Drawable elf;
    @Nullable static Drawable emergency_phone;
    @Nullable static Drawable esso;
    @Nullable static Drawable ferry;
    @Nullable static Drawable florist;
    @Nullable static Drawable football;
    @Nullable static Drawable forest;
    @Nullable static Drawable friends;
    /**
     * Its own resource and key, separate from friends; both names must be used exactly as spelled.
     */
    @Nullable static Drawable friendsd;
    @Nullable static Drawable funicular;
    @Nullable static Drawable furniture;
    @Nullable static Drawable gas_refill;
    @Nullable static Drawable guidepost;
    @Nullable static Drawable jewish;
    @Nullable static Drawable landmark;
    @Nullable static Drawable lock_gate;
    @Nullable static Drawable map_bicycle;
    @Nullable static Drawable map_city;
    @Nullable static Drawable map_hiking;
    @Nullable static Drawable map_skiing;
    @Nullable static Drawable mine;
    @Nullable static Drawable money;
    @Nullable static Drawable mountain_bike;
    @Nullable static Drawable mountain_pass;
    @Nullable static Drawable nightclub;
    @Nullable static Drawable note;
    @Nullable static Drawable only_left_turn;
    @Nullable static Drawable only_right_turn;
    @Nullable static Drawable only_straight_on;
    @Nullable static Drawable open;
    @Nullable static Drawable outdoor;
    @Nullable static Drawable park_ride;
    @Nullable static Drawable pin;
    @Nullable static Drawable pitch;
    @Nullable static Drawable play_street;
    @Nullable static Drawable power;
    @Nullable static Drawable racquetball;
    @Nullable static Drawable railway_station;
    @Nullable static Drawable range;
    @Nullable static Drawable religion;
    @Nullable static Drawable repair_shop;
    @Nullable static Drawable restarea;
    @Nullable static Drawable right_of_way;
    @Nullable static Drawable roundabout_right;
    @Nullable static Drawable sikhism;
    @Nullable static Drawable skiing;
    @Nullable static Drawable soccer;
    @Nullable static Drawable speed_trap;
    @Nullable static Drawable stop;
    @Nullable static Drawable table_tennis;
    @Nullable static Drawable taxi;
    @Nullable static Drawable terminal;
    @Nullable static Drawable theater;
    @Nullable static Drawable theme_park;
    @Nullable static Drawable total;
    @Nullable static Drawable turning;
    @Nullable static Drawable two_star;
    @Nullable static Drawable underground;
    @Nullable static Drawable water;
    @Nullable static Drawable water_tower;
    @Nullable static Drawable wayside_shrine;
    @Nullable static Drawable windmill;
    @Nullable static Drawable works;
    @Nullable static Drawable wpt2;
    @Nullable static Drawable wpt3;
    @Nullable static Drawable wpt4;
    @Nullable static Drawable wpt5;
    @Nullable static Drawable wptorange;
    @Nullable static Drawable wptyellow;



    /**
     * Fetches each drawable with context.getResources().getDrawable and records it in both places.
     * The context is used only to reach its Resources and is not kept afterward. The one-argument
     * getDrawable receives no Theme, so theme attributes inside a drawable resource are not
     * resolved against the Context's theme. A null context fails with NullPointerException at the
     * first step, before anything is stored, because the JetBrains annotation is not checked at
     * run time. A second call reassigns the fields and replaces the map values with fresh objects,
     * while the key set stays the same.
     */
    public static void init(@NotNull Context context)
    {

        // Runs first, so if this lookup throws, no field is set and the map stays empty. A
        // resource id that cannot be found makes getDrawable throw Resources.NotFoundException.
        // init does not catch it, so the later steps never run.
        wpt8 = context.getResources().getDrawable(R.drawable.wpt8);
        // The put follows the field assignment and passes that field, so both references point to
        // one object; a change made through one is visible through the other.
        m_map.put("wpt8", wpt8);

        // The call is split across two lines after R.drawable.; Java treats the line break as
        // ordinary whitespace, so the resource id is unchanged.
        viewpoint = context.getResources().getDrawable(R.drawable.
                viewpoint);
        // The key is a string literal typed apart from the field and resource names. The compiler
        // checks R.drawable.viewpoint but not the string, so renaming the resource or field
        // without updating the literal means lookups by the new name return null.
        m_map.put("viewpoint",
                viewpoint);

        // One Drawable object serves every lookup of "bar". A Drawable stores its own bounds, so a
        // caller that sets bounds before drawing changes them for every other user of this entry.
        // Drawing it at several positions therefore means setting bounds before each draw.
        bar = context.getResources().getDrawable(R.drawable.
                bar);
        m_map.put("bar",
                bar);

        // peak_small and peak are separate resources and keys. peak is loaded much later, so a
        // load that throws in between leaves this one set and peak still null.
        peak_small = context.getResources().getDrawable(R.drawable.peak_small);
        m_map.put("peak_small",
                peak_small);

        // roundabout_right is loaded far below. The two directions are independent entries, and
        // nothing pairs them.
        roundabout_left = context.getResources().getDrawable(R.drawable.roundabout_left);
        m_map.put("roundabout_left",
                roundabout_left);

        wine_tavern = context.getResources().getDrawable(R.drawable.wine_tavern);
        m_map.put("wine_tavern",
                wine_tavern);

        // The spaces after R.drawable. are whitespace between tokens and leave the resource id
        // unchanged.
        informationoffice = context.getResources().getDrawable(R.drawable.  informationoffice);
        m_map.put("informationoffice",
                informationoffice);

        home = context.getResources().getDrawable(R.drawable.
                home);
        m_map.put("home",
                home);

        // After init, the recycling field and m_map.get("recycling") return the same reference. A
        // caller that kept the object from an earlier init holds a different instance once init
        // runs again, because the field and the map entry are both replaced.
        recycling = context.getResources().getDrawable(R.drawable.  recycling);
        m_map.put("recycling",
                recycling);

        table = context.getResources().getDrawable(R.drawable.
                table);
        m_map.put("table",
                table);

        hinduism = context.getResources().getDrawable(R.drawable.  hinduism);
        m_map.put("hinduism",
                hinduism);

        riding = context.getResources().getDrawable(R.drawable.riding);
        m_map.put("riding",
                riding);

        information = context.getResources().getDrawable(R.drawable.  information);
        m_map.put("information",
                information);

        shell = context.getResources().getDrawable(R.drawable.
                shell);
        m_map.put("shell",
                shell);

        // Package code can read this field directly, with no hashing. A lookup through m_map
        // hashes the key string on every call, which adds up when done for each item drawn.
        rapid_train = context.getResources().getDrawable(R.drawable.rapid_train);
        m_map.put("rapid_train",
                rapid_train);

        locality = context.getResources().getDrawable(R.drawable.locality);
        m_map.put("locality",
                locality);

        one_star = context.getResources().getDrawable(R.drawable.
                one_star);
        m_map.put("one_star",
                one_star);

        geocache = context.getResources().getDrawable(R.drawable.
                geocache);
        m_map.put("geocache",
                geocache);

        chapel = context.getResources().getDrawable(R.drawable.
                chapel);
        m_map.put("chapel",
                chapel);

        taoism = context.getResources().getDrawable(R.drawable.taoism);
        m_map.put("taoism",
                taoism);

        tram = context.getResources().getDrawable(R.drawable.tram);
        m_map.put("tram",
                tram);

        wep = context.getResources().getDrawable(R.drawable.
                wep);
        m_map.put("wep",
                wep);

        // Four bridge entries exist (bridge, bridge_car, bridge_pedestrian, bridge_train), each
        // loaded at a different point. The map cannot return them as a group except by scanning
        // its keys.
        bridge_car = context.getResources().getDrawable(R.drawable.bridge_car);
        m_map.put("bridge_car",
                bridge_car);

        food = context.getResources().getDrawable(R.drawable.
                food);
        m_map.put("food",
                food);

        playground = context.getResources().getDrawable(R.drawable.
                playground);
        m_map.put("playground",
                playground);

        museum = context.getResources().getDrawable(R.drawable.
                museum);
        m_map.put("museum",
                museum);

        traffic_jam = context.getResources().getDrawable(R.drawable.traffic_jam);
        m_map.put("traffic_jam",
                traffic_jam);

        place = context.getResources().getDrawable(R.drawable.place);
        m_map.put("place",
                place);

        pool = context.getResources().getDrawable(R.drawable.
                pool);
        m_map.put("pool",
                pool);

        butterfly = context.getResources().getDrawable(R.drawable.  butterfly);
        m_map.put("butterfly",
                butterfly);

        // wpt1 is set early, while wpt2 to wpt5 are set only near the end of init, so a partial
        // run leaves the middle numbers null.
        wpt1 = context.getResources().getDrawable(R.drawable.
                wpt1);
        m_map.put("wpt1",
                wpt1);

        hydro = context.getResources().getDrawable(R.drawable.
                hydro);
        m_map.put("hydro",
                hydro);

        city = context.getResources().getDrawable(R.drawable.
                city);
        m_map.put("city",
                city);

        misc = context.getResources().getDrawable(R.drawable.
                misc);
        m_map.put("misc",
                misc);

        nature_reserve = context.getResources().getDrawable(R.drawable.  nature_reserve);
        m_map.put("nature_reserve",
                nature_reserve);

        muslim = context.getResources().getDrawable(R.drawable.muslim);
        m_map.put("muslim",
                muslim);

        hotel = context.getResources().getDrawable(R.drawable.
                hotel);
        m_map.put("hotel",
                hotel);

        // Loaded well before motorway_shield and motorway_shield3. The order among the three
        // matters only when a load throws partway through.
        motorway_shield2 = context.getResources().getDrawable(R.drawable.  motorway_shield2);
        m_map.put("motorway_shield2",
                motorway_shield2);

        sightseeing = context.getResources().getDrawable(R.drawable.  sightseeing);
        m_map.put("sightseeing",
                sightseeing);

        trash = context.getResources().getDrawable(R.drawable.trash);
        m_map.put("trash",
                trash);

        trees = context.getResources().getDrawable(R.drawable.trees);
        m_map.put("trees",
                trees);

        pedestrian = context.getResources().getDrawable(R.drawable.pedestrian);
        m_map.put("pedestrian",
                pedestrian);

        barn = context.getResources().getDrawable(R.drawable.
                barn);
        m_map.put("barn",
                barn);

        omv = context.getResources().getDrawable(R.drawable.
                omv);
        m_map.put("omv",
                omv);

        basketball = context.getResources().getDrawable(R.drawable.  basketball);
        m_map.put("basketball",
                basketball);

        primary = context.getResources().getDrawable(R.drawable.primary);
        m_map.put("primary",
                primary);

        transport = context.getResources().getDrawable(R.drawable.  transport);
        m_map.put("transport",
                transport);

        sauna = context.getResources().getDrawable(R.drawable.sauna);
        m_map.put("sauna",
                sauna);

        dart = context.getResources().getDrawable(R.drawable.
                dart);
        m_map.put("dart",
                dart);

        mc_donalds = context.getResources().getDrawable(R.drawable.  mc_donalds);
        m_map.put("mc_donalds",
                mc_donalds);

        doctor = context.getResources().getDrawable(R.drawable.
                doctor);
        m_map.put("doctor",
                doctor);

        handicapped = context.getResources().getDrawable(R.drawable.
                handicapped);
        m_map.put("handicapped",
                handicapped);

        turntable = context.getResources().getDrawable(R.drawable.
                turntable);
        m_map.put("turntable",
                turntable);

        parking = context.getResources().getDrawable(R.drawable.
                parking);
        m_map.put("parking",
                parking);

        post_box = context.getResources().getDrawable(R.drawable.
                post_box);
        m_map.put("post_box",
                post_box);

        confectioner = context.getResources().getDrawable(R.drawable.  confectioner);
        m_map.put("confectioner",
                confectioner);

        yellow = context.getResources().getDrawable(R.drawable.
                yellow);
        m_map.put("yellow",
                yellow);

        cycling = context.getResources().getDrawable(R.drawable.  cycling);
        m_map.put("cycling",
                cycling);

        wlan = context.getResources().getDrawable(R.drawable.
                wlan);
        m_map.put("wlan",
                wlan);

        icecream = context.getResources().getDrawable(R.drawable.  icecream);
        m_map.put("icecream",
                icecream);

        hookup = context.getResources().getDrawable(R.drawable.
                hookup);
        m_map.put("hookup",
                hookup);

        empty = context.getResources().getDrawable(R.drawable.
                empty);
        m_map.put("empty",
                empty);

        wpt7 = context.getResources().getDrawable(R.drawable.
                wpt7);
        m_map.put("wpt7",
                wpt7);

        deprecated = context.getResources().getDrawable(R.drawable.
                deprecated);
        m_map.put("deprecated",
                deprecated);

        bicycling = context.getResources().getDrawable(R.drawable.  bicycling);
        m_map.put("bicycling",
                bicycling);

        fuel = context.getResources().getDrawable(R.drawable.fuel);
        m_map.put("fuel",
                fuel);

        tower = context.getResources().getDrawable(R.drawable.
                tower);
        m_map.put("tower",
                tower);

        texaco = context.getResources().getDrawable(R.drawable.
                texaco);
        m_map.put("texaco",
                texaco);

        jainism = context.getResources().getDrawable(R.drawable.  jainism);
        m_map.put("jainism",
                jainism);

        swimming = context.getResources().getDrawable(R.drawable.  swimming);
        m_map.put("swimming",
                swimming);

        wptgreen = context.getResources().getDrawable(R.drawable.  wptgreen);
        m_map.put("wptgreen",
                wptgreen);

        restriction = context.getResources().getDrawable(R.drawable.
                restriction);
        m_map.put("restriction",
                restriction);

        nonfree = context.getResources().getDrawable(R.drawable.nonfree);
        m_map.put("nonfree",
                nonfree);

        // Set only at this step. Code that draws this icon in place of a failed lookup can itself
        // get null if init stopped before reaching here.
        no_icon = context.getResources().getDrawable(R.drawable.no_icon);
        m_map.put("no_icon",
                no_icon);

        no_smoking = context.getResources().getDrawable(R.drawable.
                no_smoking);
        m_map.put("no_smoking",
                no_smoking);

        proposed = context.getResources().getDrawable(R.drawable.
                proposed);
        m_map.put("proposed",
                proposed);

        airport = context.getResources().getDrawable(R.drawable.
                airport);
        m_map.put("airport",
                airport);

        construction = context.getResources().getDrawable(R.drawable.  construction);
        m_map.put("construction",
                construction);

        church = context.getResources().getDrawable(R.drawable.
                church);
        m_map.put("church",
                church);

        dog = context.getResources().getDrawable(R.drawable.dog);
        m_map.put("dog",
                dog);

        restaurant = context.getResources().getDrawable(R.drawable.  restaurant);
        m_map.put("restaurant",
                restaurant);

        incline = context.getResources().getDrawable(R.drawable.  incline);
        m_map.put("incline",
                incline);

        toll_booth = context.getResources().getDrawable(R.drawable.  toll_booth);
        m_map.put("toll_booth",
                toll_booth);

        mormon = context.getResources().getDrawable(R.drawable.mormon);
        m_map.put("mormon",
                mormon);

        fossil = context.getResources().getDrawable(R.drawable.fossil);
        m_map.put("fossil",
                fossil);

        cemetery = context.getResources().getDrawable(R.drawable.  cemetery);
        m_map.put("cemetery",
                cemetery);

        memorial = context.getResources().getDrawable(R.drawable.memorial);
        m_map.put("memorial",
                memorial);

        accommodation = context.getResources().getDrawable(R.drawable.  accommodation);
        m_map.put("accommodation",
                accommodation);

        golf = context.getResources().getDrawable(R.drawable.
                golf);
        m_map.put("golf",
                golf);

        aldi = context.getResources().getDrawable(R.drawable.
                aldi);
        m_map.put("aldi",
                aldi);

        nuclear = context.getResources().getDrawable(R.drawable.  nuclear);
        m_map.put("nuclear",
                nuclear);

        bacon_and_eggs = context.getResources().getDrawable(R.drawable.  bacon_and_eggs);
        m_map.put("bacon_and_eggs",
                bacon_and_eggs);

        lighthouse = context.getResources().getDrawable(R.drawable.  lighthouse);
        m_map.put("lighthouse",
                lighthouse);

        ferry_car = context.getResources().getDrawable(R.drawable.ferry_car);
        m_map.put("ferry_car",
                ferry_car);

        towing = context.getResources().getDrawable(R.drawable.
                towing);
        m_map.put("towing",
                towing);

        motorway_shield = context.getResources().getDrawable(R.drawable.  motorway_shield);
        m_map.put("motorway_shield",
                motorway_shield);

        restarea_toilets = context.getResources().getDrawable(R.drawable.  restarea_toilets);
        m_map.put("restarea_toilets",
                restarea_toilets);

        // Reading the unknown field before this step gives null, so it cannot stand in for absent
        // entries until init has passed it.
        unknown = context.getResources().getDrawable(R.drawable.
                unknown);
        m_map.put("unknown",
                unknown);

        no_right_turn = context.getResources().getDrawable(R.drawable.  no_right_turn);
        m_map.put("no_right_turn",
                no_right_turn);

        telephone = context.getResources().getDrawable(R.drawable.  telephone);
        m_map.put("telephone",
                telephone);

        // The key "waypoint" is separate from the wpt-prefixed keys; none of them are aliases of
        // one another.
        waypoint = context.getResources().getDrawable(R.drawable.
                waypoint);
        m_map.put("waypoint",
                waypoint);

        no_u_turn = context.getResources().getDrawable(R.drawable.  no_u_turn);
        m_map.put("no_u_turn",
                no_u_turn);

        alpha_flag = context.getResources().getDrawable(R.drawable.  alpha_flag);
        m_map.put("alpha_flag",
                alpha_flag);

        aral = context.getResources().getDrawable(R.drawable.
                aral);
        m_map.put("aral",
                aral);

        car_sharing = context.getResources().getDrawable(R.drawable.  car_sharing);
        m_map.put("car_sharing",
                car_sharing);

        ford = context.getResources().getDrawable(R.drawable.
                ford);
        m_map.put("ford",
                ford);

        jet = context.getResources().getDrawable(R.drawable.
                jet);
        m_map.put("jet",
                jet);

        kiteflying = context.getResources().getDrawable(R.drawable.  kiteflying);
        m_map.put("kiteflying",
                kiteflying);

        beverages = context.getResources().getDrawable(R.drawable.  beverages);
        m_map.put("beverages",
                beverages);

        leisure = context.getResources().getDrawable(R.drawable.
                leisure);
        m_map.put("leisure",
                leisure);

        drawbridge = context.getResources().getDrawable(R.drawable.
                drawbridge);
        m_map.put("drawbridge",
                drawbridge);

        laundry = context.getResources().getDrawable(R.drawable.
                laundry);
        m_map.put("laundry",
                laundry);

        chimney = context.getResources().getDrawable(R.drawable.  chimney);
        m_map.put("chimney",
                chimney);

        service = context.getResources().getDrawable(R.drawable.
                service);
        m_map.put("service",
                service);

        green = context.getResources().getDrawable(R.drawable.
                green);
        m_map.put("green",
                green);

        sixt = context.getResources().getDrawable(R.drawable.
                sixt);
        m_map.put("sixt",
                sixt);

        viaduct = context.getResources().getDrawable(R.drawable.  viaduct);
        m_map.put("viaduct",
                viaduct);

        hiking = context.getResources().getDrawable(R.drawable.  hiking);
        m_map.put("hiking",
                hiking);

        // Loaded right after service's neighbours but stored under its own key. get("service")
        // never returns this object.
        services = context.getResources().getDrawable(R.drawable.  services);
        m_map.put("services",
                services);

        bridge = context.getResources().getDrawable(R.drawable.
                bridge);
        m_map.put("bridge",
                bridge);

        chalet = context.getResources().getDrawable(R.drawable.
                chalet);
        m_map.put("chalet",
                chalet);

        motorway_junction = context.getResources().getDrawable(R.drawable.  motorway_junction);
        m_map.put("motorway_junction",
                motorway_junction);

        five_star = context.getResources().getDrawable(R.drawable.  five_star);
        m_map.put("five_star",
                five_star);

        eye_specialist = context.getResources().getDrawable(R.drawable.  eye_specialist);
        m_map.put("eye_specialist",
                eye_specialist);

        dive_flag = context.getResources().getDrawable(R.drawable.  dive_flag);
        m_map.put("dive_flag",
                dive_flag);

        agip = context.getResources().getDrawable(R.drawable.
                agip);
        m_map.put("agip",
                agip);

        fon = context.getResources().getDrawable(R.drawable.
                fon);
        m_map.put("fon",
                fon);

        motel = context.getResources().getDrawable(R.drawable.
                motel);
        m_map.put("motel",
                motel);

        atm = context.getResources().getDrawable(R.drawable.
                atm);
        m_map.put("atm",
                atm);

        wptred = context.getResources().getDrawable(R.drawable.  wptred);
        m_map.put("wptred",
                wptred);

        cafe = context.getResources().getDrawable(R.drawable.
                cafe);
        m_map.put("cafe",
                cafe);

        aldi_nord = context.getResources().getDrawable(R.drawable.  aldi_nord);
        m_map.put("aldi_nord",
                aldi_nord);

        emergency = context.getResources().getDrawable(R.drawable.  emergency);
        m_map.put("emergency",
                emergency);

        wpt6 = context.getResources().getDrawable(R.drawable.
                wpt6);
        m_map.put("wpt6",
                wpt6);

        four_star = context.getResources().getDrawable(R.drawable.  four_star);
        m_map.put("four_star",
                four_star);

        buddhism = context.getResources().getDrawable(R.drawable.  buddhism);
        m_map.put("buddhism",
                buddhism);

        veterinary = context.getResources().getDrawable(R.drawable.  veterinary);
        m_map.put("veterinary",
                veterinary);

        university = context.getResources().getDrawable(R.drawable.  university);
        m_map.put("university",
                university);

        bunker = context.getResources().getDrawable(R.drawable.
                bunker);
        m_map.put("bunker",
                bunker);

        stripclub = context.getResources().getDrawable(R.drawable.  stripclub);
        m_map.put("stripclub",
                stripclub);

        weir = context.getResources().getDrawable(R.drawable.
                weir);
        m_map.put("weir",
                weir);

        wind = context.getResources().getDrawable(R.drawable.
                wind);
        m_map.put("wind",
                wind);

        car = context.getResources().getDrawable(R.drawable.
                car);
        m_map.put("car",
                car);

        toilets = context.getResources().getDrawable(R.drawable.
                toilets);
        // toilets, restarea_toilets and restarea are three keys. get("restarea") returns only the
        // restarea icon that is loaded near the end.
        m_map.put("toilets",
                toilets);

        wayside_cross = context.getResources().getDrawable(R.drawable.  wayside_cross);
        m_map.put("wayside_cross",
                wayside_cross);

        exchange = context.getResources().getDrawable(R.drawable.  exchange);
        m_map.put("exchange",
                exchange);

        people = context.getResources().getDrawable(R.drawable.
                people);
        m_map.put("people",
                people);

        // The no_ turn entries and the only_ entries loaded at the end are independent. Key
        // prefixes carry no meaning for HashMap lookups.
        no_left_turn = context.getResources().getDrawable(R.drawable.  no_left_turn);
        m_map.put("no_left_turn",
                no_left_turn);

        monument = context.getResources().getDrawable(R.drawable.  monument);
        m_map.put("monument",
                monument);

        snacks = context.getResources().getDrawable(R.drawable.  snacks);
        m_map.put("snacks",
                snacks);

        bollard = context.getResources().getDrawable(R.drawable.  bollard);
        m_map.put("bollard",
                bollard);

        nautical = context.getResources().getDrawable(R.drawable.  nautical);
        m_map.put("nautical",
                nautical);

        dump_station = context.getResources().getDrawable(R.drawable.  dump_station);
        m_map.put("dump_station",
                dump_station);

        pharmacy = context.getResources().getDrawable(R.drawable.  pharmacy);
        m_map.put("pharmacy",
                pharmacy);

        // lock_closed, lock_open and lock_gate are each set at a different step, so all three
        // exist only after init has returned.
        lock_closed = context.getResources().getDrawable(R.drawable.  lock_closed);
        m_map.put("lock_closed",
                lock_closed);

        aqueduct = context.getResources().getDrawable(R.drawable.  aqueduct);
        m_map.put("aqueduct",
                aqueduct);

        reservoir_covered = context.getResources().getDrawable(R.drawable.  reservoir_covered);
        m_map.put("reservoir_covered",
                reservoir_covered);

        ticket_machine = context.getResources().getDrawable(R.drawable.  ticket_machine);
        m_map.put("ticket_machine",
                ticket_machine);

        bump = context.getResources().getDrawable(R.drawable.bump);
        m_map.put("bump",
                bump);

        motorbike = context.getResources().getDrawable(R.drawable.  motorbike);
        m_map.put("motorbike",
                motorbike);

        // Resources usually returns a new Drawable object each call, but objects loaded from the
        // same id can share constant state. Changing shared state such as a color filter on one
        // can therefore appear in another, unless mutate() is called on it first. This holds
        // across repeated init calls as well.
        tennis = context.getResources().getDrawable(R.drawable.  tennis);
        m_map.put("tennis",
                tennis);

        optician = context.getResources().getDrawable(R.drawable.  optician);
        m_map.put("optician",
                optician);

        shelter = context.getResources().getDrawable(R.drawable.shelter);
        m_map.put("shelter",
                shelter);

        education = context.getResources().getDrawable(R.drawable.  education);
        m_map.put("education",
                education);

        health = context.getResources().getDrawable(R.drawable.  health);
        m_map.put("health",
                health);

        map = context.getResources().getDrawable(R.drawable.map);
        m_map.put("map",
                map);

        traffic_light = context.getResources().getDrawable(R.drawable.  traffic_light);
        m_map.put("traffic_light",
                traffic_light);

        kindergarten = context.getResources().getDrawable(R.drawable.  kindergarten);
        m_map.put("kindergarten",
                kindergarten);

        multi_storey = context.getResources().getDrawable(R.drawable.  multi_storey);
        m_map.put("multi_storey",
                multi_storey);

        helipad = context.getResources().getDrawable(R.drawable.  helipad);
        m_map.put("helipad",
                helipad);

        // crossing_small, crossing and zebra_crossing are separate entries. A lookup must name the
        // exact one wanted.
        crossing_small = context.getResources().getDrawable(R.drawable.  crossing_small);
        m_map.put("crossing_small",
                crossing_small);

        road_works = context.getResources().getDrawable(R.drawable.  road_works);
        m_map.put("road_works",
                road_works);

        drinking_water = context.getResources().getDrawable(R.drawable.  drinking_water);
        m_map.put("drinking_water",
                drinking_water);

        protestant = context.getResources().getDrawable(R.drawable.  protestant);
        m_map.put("protestant",
                protestant);

        kiosk = context.getResources().getDrawable(R.drawable.  kiosk);
        m_map.put("kiosk",
                kiosk);

        // init writes plain static fields and a HashMap without volatile or a lock. Another thread
        // is guaranteed to see these writes only if something orders it after init, for example
        // being started with Thread.start after init returns.
        rental = context.getResources().getDrawable(R.drawable.  rental);
        m_map.put("rental",
                rental);

        hostel = context.getResources().getDrawable(R.drawable.  hostel);
        m_map.put("hostel",
                hostel);

        orthodox = context.getResources().getDrawable(R.drawable.  orthodox);
        m_map.put("orthodox",
                orthodox);

        shop = context.getResources().getDrawable(R.drawable.  shop);
        m_map.put("shop",
                shop);

        fruits = context.getResources().getDrawable(R.drawable.  fruits);
        m_map.put("fruits",
                fruits);

        gasometer = context.getResources().getDrawable(R.drawable.  gasometer);
        m_map.put("gasometer",
                gasometer);

        shinto = context.getResources().getDrawable(R.drawable.  shinto);
        m_map.put("shinto",
                shinto);

        rendering = context.getResources().getDrawable(R.drawable.  rendering);
        m_map.put("rendering",
                rendering);

        crossing = context.getResources().getDrawable(R.drawable.  crossing);
        m_map.put("crossing",
                crossing);

        no_straight_on = context.getResources().getDrawable(R.drawable.  no_straight_on);
        m_map.put("no_straight_on",
                no_straight_on);

        // wastewater and wastewater_plant are loaded close together but are separate entries; the
        // shorter key does not match the longer one.
        wastewater = context.getResources().getDrawable(R.drawable.  wastewater);
        m_map.put("wastewater",
                wastewater);

        music = context.getResources().getDrawable(R.drawable.  music);
        m_map.put("music",
                music);

        castle = context.getResources().getDrawable(R.drawable.  castle);
        m_map.put("castle",
                castle);

        sport = context.getResources().getDrawable(R.drawable.  sport);
        m_map.put("sport",
                sport);

        wastewater_plant = context.getResources().getDrawable(R.drawable.  wastewater_plant);
        m_map.put("wastewater_plant",
                wastewater_plant);

        vehicle = context.getResources().getDrawable(R.drawable.  vehicle);
        m_map.put("vehicle",
                vehicle);

        burger_king = context.getResources().getDrawable(R.drawable.  burger_king);
        m_map.put("burger_king",
                burger_king);

        bicycle = context.getResources().getDrawable(R.drawable.  bicycle);
        m_map.put("bicycle",
                bicycle);

        zebra_crossing = context.getResources().getDrawable(R.drawable.  zebra_crossing);
        m_map.put("zebra_crossing",
                zebra_crossing);

        // Iterating over m_map follows HashMap's hash order, not the order of these puts. Code
        // that lists the icons gets an order unrelated to this method's sequence.
        park = context.getResources().getDrawable(R.drawable.  park);
        m_map.put("park",
                park);

        spring = context.getResources().getDrawable(R.drawable.  spring);
        m_map.put("spring",
                spring);

        trash_bin = context.getResources().getDrawable(R.drawable.  trash_bin);
        m_map.put("trash_bin",
                trash_bin);

        wpt9 = context.getResources().getDrawable(R.drawable.  wpt9);
        m_map.put("wpt9",
                wpt9);

        three_star = context.getResources().getDrawable(R.drawable.  three_star);
        m_map.put("three_star",
                three_star);

        kaufland = context.getResources().getDrawable(R.drawable.  kaufland);
        m_map.put("kaufland",
                kaufland);

        zoo = context.getResources().getDrawable(R.drawable.  zoo);
        m_map.put("zoo",
                zoo);

        camping = context.getResources().getDrawable(R.drawable.  camping);
        m_map.put("camping",
                camping);

        bridge_pedestrian = context.getResources().getDrawable(R.drawable.  bridge_pedestrian);
        m_map.put("bridge_pedestrian",
                bridge_pedestrian);

        plant = context.getResources().getDrawable(R.drawable.  plant);
        m_map.put("plant",
                plant);

        pizza = context.getResources().getDrawable(R.drawable.  pizza);
        m_map.put("pizza",
                pizza);

        flying = context.getResources().getDrawable(R.drawable.  flying);
        m_map.put("flying",
                flying);

        // The map is built with HashMap's default capacity of 16 and load factor 0.75, so it
        // rehashes several times while init adds entries. A read from another thread during one of
        // these resizes is outside what HashMap supports.
        bus = context.getResources().getDrawable(R.drawable.  bus);
        m_map.put("bus",
                bus);

        // shelter and shelter_bw are distinct resources under distinct keys; the suffix is part of
        // the key.
        shelter_bw = context.getResources().getDrawable(R.drawable.  shelter_bw);
        m_map.put("shelter_bw",
                shelter_bw);

        post_office = context.getResources().getDrawable(R.drawable.  post_office);
        m_map.put("post_office",
                post_office);

        exit = context.getResources().getDrawable(R.drawable.  exit);
        m_map.put("exit",
                exit);

        firebrigade = context.getResources().getDrawable(R.drawable.  firebrigade);
        m_map.put("firebrigade",
                firebrigade);

        // ferry_pedestrian, ferry_car and ferry are three keys loaded at different steps of init.
        ferry_pedestrian = context.getResources().getDrawable(R.drawable.  ferry_pedestrian);
        m_map.put("ferry_pedestrian",
                ferry_pedestrian);

        hospital = context.getResources().getDrawable(R.drawable.  hospital);
        m_map.put("hospital",
                hospital);

        closed = context.getResources().getDrawable(R.drawable.  closed);
        m_map.put("closed",
                closed);

        peak = context.getResources().getDrawable(R.drawable.  peak);
        m_map.put("peak",
                peak);

        cinema = context.getResources().getDrawable(R.drawable.  cinema);
        m_map.put("cinema",
                cinema);

        tunnel = context.getResources().getDrawable(R.drawable.  tunnel);
        m_map.put("tunnel",
                tunnel);

        money = context.getResources().getDrawable(R.drawable.money);
        m_map.put("money",
                money);

        // Every getDrawable call runs on the thread that called init, so that thread is blocked
        // until the last resource in the sequence has loaded.
        religion = context.getResources().getDrawable(R.drawable.religion);
        m_map.put("religion",
                religion);

        guest_house = context.getResources().getDrawable(R.drawable.guest_house);
        m_map.put("guest_house",
                guest_house);

        caravan = context.getResources().getDrawable(R.drawable.caravan);
        m_map.put("caravan",
                caravan);

        gas_refill = context.getResources().getDrawable(R.drawable.gas_refill);
        m_map.put("gas_refill",
                gas_refill);

        water = context.getResources().getDrawable(R.drawable.water);
        m_map.put("water",
                water);

        two_star = context.getResources().getDrawable(R.drawable.two_star);
        m_map.put("two_star",
                two_star);

        biergarten = context.getResources().getDrawable(R.drawable.biergarten);
        m_map.put("biergarten",
                biergarten);

        pub = context.getResources().getDrawable(R.drawable.pub);
        m_map.put("pub",
                pub);

        japanese = context.getResources().getDrawable(R.drawable.japanese);
        m_map.put("japanese",
                japanese);

        common = context.getResources().getDrawable(R.drawable.common);
        m_map.put("common",
                common);

        garden = context.getResources().getDrawable(R.drawable.garden);
        m_map.put("garden",
                garden);

        nightclub = context.getResources().getDrawable(R.drawable.nightclub);
        m_map.put("nightclub",
                nightclub);

        theater = context.getResources().getDrawable(R.drawable.theater);
        m_map.put("theater",
                theater);

        theme_park = context.getResources().getDrawable(R.drawable.theme_park);
        m_map.put("theme_park",
                theme_park);

        bunny = context.getResources().getDrawable(R.drawable.bunny);
        m_map.put("bunny",
                bunny);

        danger = context.getResources().getDrawable(R.drawable.danger);
        m_map.put("danger",
                danger);

        door = context.getResources().getDrawable(R.drawable.door);
        m_map.put("door",
                door);

        landmark = context.getResources().getDrawable(R.drawable.landmark);
        m_map.put("landmark",
                landmark);

        lock_open = context.getResources().getDrawable(R.drawable.lock_open);
        m_map.put("lock_open",
                lock_open);

        note = context.getResources().getDrawable(R.drawable.note);
        m_map.put("note",
                note);

        // The resource, the field and the key all end in an underscore. Dropping it in any one of
        // the three breaks either compilation or the lookup.
        tag_ = context.getResources().getDrawable(R.drawable.tag_);
        m_map.put("tag_",
                tag_);

        guidepost = context.getResources().getDrawable(R.drawable.guidepost);
        m_map.put("guidepost",
                guidepost);

        // The map_ entries share a prefix with the key "map" but are separate. get("map") returns
        // only the single map icon.
        map_bicycle = context.getResources().getDrawable(R.drawable.map_bicycle);
        m_map.put("map_bicycle",
                map_bicycle);

        map_city = context.getResources().getDrawable(R.drawable.map_city);
        m_map.put("map_city",
                map_city);

        map_hiking = context.getResources().getDrawable(R.drawable.map_hiking);
        m_map.put("map_hiking",
                map_hiking);

        map_skiing = context.getResources().getDrawable(R.drawable.map_skiing);
        m_map.put("map_skiing",
                map_skiing);

        crane = context.getResources().getDrawable(R.drawable.crane);
        m_map.put("crane",
                crane);

        farm = context.getResources().getDrawable(R.drawable.farm);
        m_map.put("farm",
                farm);

        mine = context.getResources().getDrawable(R.drawable.mine);
        m_map.put("mine",
                mine);

        mountain_pass = context.getResources().getDrawable(R.drawable.mountain_pass);
        m_map.put("mountain_pass",
                mountain_pass);

        power = context.getResources().getDrawable(R.drawable.power);
        m_map.put("power",
                power);

        range = context.getResources().getDrawable(R.drawable.range);
        m_map.put("range",
                range);

        survey_point = context.getResources().getDrawable(R.drawable.survey_point);
        m_map.put("survey_point",
                survey_point);

        water_tower = context.getResources().getDrawable(R.drawable.water_tower);
        m_map.put("water_tower",
                water_tower);

        windmill = context.getResources().getDrawable(R.drawable.windmill);
        m_map.put("windmill",
                windmill);

        works = context.getResources().getDrawable(R.drawable.works);
        m_map.put("works",
                works);

        bank = context.getResources().getDrawable(R.drawable.bank);
        m_map.put("bank",
                bank);

        vr_bank = context.getResources().getDrawable(R.drawable.vr_bank);
        m_map.put("vr_bank",
                vr_bank);

        anchor = context.getResources().getDrawable(R.drawable.anchor);
        m_map.put("anchor",
                anchor);

        lock_gate = context.getResources().getDrawable(R.drawable.lock_gate);
        m_map.put("lock_gate",
                lock_gate);

        marina = context.getResources().getDrawable(R.drawable.marina);
        m_map.put("marina",
                marina);

        pier = context.getResources().getDrawable(R.drawable.pier);
        m_map.put("pier",
                pier);

        turning = context.getResources().getDrawable(R.drawable.turning);
        m_map.put("turning",
                turning);

        friends = context.getResources().getDrawable(R.drawable.friends);
        m_map.put("friends",
                friends);

        // Loaded right after friends, under a key that differs by one trailing letter. A lookup
        // spelled without that letter gets the friends icon instead.
        friendsd = context.getResources().getDrawable(R.drawable.friendsd);
        m_map.put("friendsd",
                friendsd);

        island = context.getResources().getDrawable(R.drawable.island);
        m_map.put("island",
                island);

        settlement = context.getResources().getDrawable(R.drawable.settlement);
        m_map.put("settlement",
                settlement);

        capital = context.getResources().getDrawable(R.drawable.capital);
        m_map.put("capital",
                capital);

        town = context.getResources().getDrawable(R.drawable.town);
        m_map.put("town",
                town);

        bahai = context.getResources().getDrawable(R.drawable.bahai);
        m_map.put("bahai",
                bahai);

        jewish = context.getResources().getDrawable(R.drawable.jewish);
        m_map.put("jewish",
                jewish);

        sikhism = context.getResources().getDrawable(R.drawable.sikhism);
        m_map.put("sikhism",
                sikhism);

        wayside_shrine = context.getResources().getDrawable(R.drawable.wayside_shrine);
        m_map.put("wayside_shrine",
                wayside_shrine);

        catholic = context.getResources().getDrawable(R.drawable.catholic);
        m_map.put("catholic",
                catholic);

        forest = context.getResources().getDrawable(R.drawable.forest);
        m_map.put("forest",
                forest);

        // The last of the three shield entries to load. All shield keys exist only after this
        // step.
        motorway_shield3 = context.getResources().getDrawable(R.drawable.motorway_shield3);
        m_map.put("motorway_shield3",
                motorway_shield3);

        computers = context.getResources().getDrawable(R.drawable.computers);
        m_map.put("computers",
                computers);

        convenience = context.getResources().getDrawable(R.drawable.convenience);
        m_map.put("convenience",
                convenience);

        diy_store = context.getResources().getDrawable(R.drawable.diy_store);
        m_map.put("diy_store",
                diy_store);

        florist = context.getResources().getDrawable(R.drawable.florist);
        m_map.put("florist",
                florist);

        furniture = context.getResources().getDrawable(R.drawable.furniture);
        m_map.put("furniture",
                furniture);

        butcher = context.getResources().getDrawable(R.drawable.butcher);
        m_map.put("butcher",
                butcher);

        outdoor = context.getResources().getDrawable(R.drawable.outdoor);
        m_map.put("outdoor",
                outdoor);

        lidl = context.getResources().getDrawable(R.drawable.lidl);
        m_map.put("lidl",
                lidl);

        archaeological = context.getResources().getDrawable(R.drawable.archaeological);
        m_map.put("archaeological",
                archaeological);

        battlefield = context.getResources().getDrawable(R.drawable.battlefield);
        m_map.put("battlefield",
                battlefield);

        ruins = context.getResources().getDrawable(R.drawable.ruins);
        m_map.put("ruins",
                ruins);

        centre = context.getResources().getDrawable(R.drawable.centre);
        m_map.put("centre",
                centre);

        football = context.getResources().getDrawable(R.drawable.football);
        m_map.put("football",
                football);

        indoor_pool = context.getResources().getDrawable(R.drawable.indoor_pool);
        m_map.put("indoor_pool",
                indoor_pool);

        mountain_bike = context.getResources().getDrawable(R.drawable.mountain_bike);
        m_map.put("mountain_bike",
                mountain_bike);

        pitch = context.getResources().getDrawable(R.drawable.pitch);
        m_map.put("pitch",
                pitch);

        racquetball = context.getResources().getDrawable(R.drawable.racquetball);
        m_map.put("racquetball",
                racquetball);

        skiing = context.getResources().getDrawable(R.drawable.skiing);
        m_map.put("skiing",
                skiing);

        soccer = context.getResources().getDrawable(R.drawable.soccer);
        m_map.put("soccer",
                soccer);

        table_tennis = context.getResources().getDrawable(R.drawable.table_tennis);
        m_map.put("table_tennis",
                table_tennis);

        ferry = context.getResources().getDrawable(R.drawable.ferry);
        m_map.put("ferry",
                ferry);

        funicular = context.getResources().getDrawable(R.drawable.funicular);
        m_map.put("funicular",
                funicular);

        harbour = context.getResources().getDrawable(R.drawable.harbour);
        m_map.put("harbour",
                harbour);

        park_ride = context.getResources().getDrawable(R.drawable.park_ride);
        m_map.put("park_ride",
                park_ride);

        railway_station = context.getResources().getDrawable(R.drawable.railway_station);
        m_map.put("railway_station",
                railway_station);

        taxi = context.getResources().getDrawable(R.drawable.taxi);
        m_map.put("taxi",
                taxi);

        underground = context.getResources().getDrawable(R.drawable.underground);
        m_map.put("underground",
                underground);

        airfield = context.getResources().getDrawable(R.drawable.airfield);
        m_map.put("airfield",
                airfield);

        terminal = context.getResources().getDrawable(R.drawable.terminal);
        m_map.put("terminal",
                terminal);

        bridge_train = context.getResources().getDrawable(R.drawable.bridge_train);
        m_map.put("bridge_train",
                bridge_train);

        caution = context.getResources().getDrawable(R.drawable.caution);
        m_map.put("caution",
                caution);

        emergency_phone = context.getResources().getDrawable(R.drawable.emergency_phone);
        m_map.put("emergency_phone",
                emergency_phone);

        repair_shop = context.getResources().getDrawable(R.drawable.repair_shop);
        m_map.put("repair_shop",
                repair_shop);

        turning_circle = context.getResources().getDrawable(R.drawable.turning_circle);
        m_map.put("turning_circle",
                turning_circle);

        elf = context.getResources().getDrawable(R.drawable.elf);
        m_map.put("elf",
                elf);

        esso = context.getResources().getDrawable(R.drawable.esso);
        m_map.put("esso",
                esso);

        total = context.getResources().getDrawable(R.drawable.total);
        m_map.put("total",
                total);

        restarea = context.getResources().getDrawable(R.drawable.restarea);
        m_map.put("restarea",
                restarea);

        // Separate from bollard, which was loaded earlier. The suffix keeps the keys apart.
        bollard_bw = context.getResources().getDrawable(R.drawable.bollard_bw);
        m_map.put("bollard_bw",
                bollard_bw);

        dead_end = context.getResources().getDrawable(R.drawable.dead_end);
        m_map.put("dead_end",
                dead_end);

        play_street = context.getResources().getDrawable(R.drawable.play_street);
        m_map.put("play_street",
                play_street);

        right_of_way = context.getResources().getDrawable(R.drawable.right_of_way);
        m_map.put("right_of_way",
                right_of_way);

        roundabout_right = context.getResources().getDrawable(R.drawable.roundabout_right);
        m_map.put("roundabout_right",
                roundabout_right);

        speed_trap = context.getResources().getDrawable(R.drawable.speed_trap);
        m_map.put("speed_trap",
                speed_trap);

        stop = context.getResources().getDrawable(R.drawable.stop);
        m_map.put("stop",
                stop);

        // The only_ series is loaded at the end of init, after the no_ entries. Until these three
        // steps finish, the only_ keys return null.
        only_left_turn = context.getResources().getDrawable(R.drawable.only_left_turn);
        m_map.put("only_left_turn",
                only_left_turn);

        only_right_turn = context.getResources().getDrawable(R.drawable.only_right_turn);
        m_map.put("only_right_turn",
                only_right_turn);

        only_straight_on = context.getResources().getDrawable(R.drawable.only_straight_on);
        m_map.put("only_straight_on",
                only_straight_on);

        pin = context.getResources().getDrawable(R.drawable.pin);
        m_map.put("pin",
                pin);

        // wpt2 to wpt5 are loaded here in sequence. wpt1 and wpt6 to wpt9 were set earlier, so
        // this is the point at which the numbered set becomes complete.
        wpt2 = context.getResources().getDrawable(R.drawable.wpt2);
        m_map.put("wpt2",
                wpt2);

        wpt3 = context.getResources().getDrawable(R.drawable.wpt3);
        m_map.put("wpt3",
                wpt3);

        wpt4 = context.getResources().getDrawable(R.drawable.wpt4);
        m_map.put("wpt4",
                wpt4);

        wpt5 = context.getResources().getDrawable(R.drawable.wpt5);
        m_map.put("wpt5",
                wpt5);

        // Together with wptorange and wptyellow just below, this completes the coloured waypoint
        // entries. wptgreen and wptred were set earlier in init.
        wptblue = context.getResources().getDrawable(R.drawable.wptblue);
        m_map.put("wptblue",
                wptblue);

        wptorange = context.getResources().getDrawable(R.drawable.wptorange);
        m_map.put("wptorange",
                wptorange);

        wptyellow = context.getResources().getDrawable(R.drawable.wptyellow);
        m_map.put("wptyellow",
                wptyellow);

        // Distinct from wptred; the key "red" finds only this icon.
        red = context.getResources().getDrawable(R.drawable.red);
        m_map.put("red",
                red);

        // Final step of init. If it returns, every earlier step succeeded and its entry is in the
        // map. The icon loaded under "closed" earlier is a separate entry.
        open = context.getResources().getDrawable(R.drawable.open);
        m_map.put("open",
                open);

    }
}
