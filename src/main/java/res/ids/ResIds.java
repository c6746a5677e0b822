/*
 * Holds three arrays of int values and, for each array, int constants naming positions in it. A
 * caller pairs an array only with its own constants: ATTRS[ATTRS_12] and
 * EXTENDED_ATTRS[EXTENDED_ATTRS_33] both read 2130968938, though the indexes differ. Every
 * constant equals the number in its name and is a compile-time constant, so Java copies its value
 * into code that uses it, and a changed value reaches that code only after it is recompiled. There
 * is no state and no method; the one rule is that the constants stay in step with the positions of
 * the values they name.
 */
package res.ids;

/**
 * Attribute id arrays and the indexes of their entries.
 */
public final class ResIds {

    // indexes into ATTRS
    public final static int ATTRS_0 = 0;
    /**
     * Positions carry no offset, so ATTRS_0 reads the first entry, 16842948, and ATTRS_1 the
     * second, 16843039.
     */
    public final static int ATTRS_1 = 1;
    public final static int ATTRS_2 = 2;
    public final static int ATTRS_3 = 3;
    public final static int ATTRS_4 = 4;
    public final static int ATTRS_5 = 5;
    public final static int ATTRS_6 = 6;
    /**
     * No constant names position 7, which holds 2130968703; the run resumes here, and ATTRS_8
     * reads 2130968753.
     */
    public final static int ATTRS_8 = 8;
    public final static int ATTRS_9 = 9;
    public final static int ATTRS_10 = 10;
    /**
     * From ATTRS_10 to ATTRS_50 the values rise by exactly one per position, starting at
     * 2130968936, so ATTRS_42 reads 2130968936 + 32 = 2130968968.
     */
    public final static int ATTRS_11 = 11;
    public final static int ATTRS_12 = 12;
    public final static int ATTRS_13 = 13;
    public final static int ATTRS_14 = 14;
    public final static int ATTRS_15 = 15;
    public final static int ATTRS_16 = 16;
    public final static int ATTRS_17 = 17;
    public final static int ATTRS_18 = 18;
    public final static int ATTRS_19 = 19;
    public final static int ATTRS_20 = 20;
    public final static int ATTRS_21 = 21;
    public final static int ATTRS_22 = 22;
    public final static int ATTRS_23 = 23;
    public final static int ATTRS_24 = 24;
    public final static int ATTRS_25 = 25;
    public final static int ATTRS_26 = 26;
    public final static int ATTRS_27 = 27;
    public final static int ATTRS_28 = 28;
    public final static int ATTRS_29 = 29;
    public final static int ATTRS_30 = 30;
    public final static int ATTRS_31 = 31;
    public final static int ATTRS_32 = 32;
    public final static int ATTRS_33 = 33;
    public final static int ATTRS_34 = 34;
    public final static int ATTRS_35 = 35;
    public final static int ATTRS_36 = 36;
    public final static int ATTRS_37 = 37;
    public final static int ATTRS_38 = 38;
    public final static int ATTRS_39 = 39;
    public final static int ATTRS_40 = 40;
    public final static int ATTRS_41 = 41;
    public final static int ATTRS_42 = 42;
    public final static int ATTRS_43 = 43;
    public final static int ATTRS_44 = 44;
    public final static int ATTRS_45 = 45;
    public final static int ATTRS_46 = 46;
    public final static int ATTRS_47 = 47;
    public final static int ATTRS_48 = 48;
    public final static int ATTRS_49 = 49;
    public final static int ATTRS_50 = 50;
    /**
     * The step of one breaks here: ATTRS_50 reads 2130968976 but ATTRS_51 reads 2130968978, so
     * positions from this point on cannot be found by subtracting 2130968936.
     */
    public final static int ATTRS_51 = 51;
    public final static int ATTRS_52 = 52;
    public final static int ATTRS_53 = 53;
    public final static int ATTRS_54 = 54;
    public final static int ATTRS_55 = 55;
    public final static int ATTRS_56 = 56;
    public final static int ATTRS_57 = 57;
    public final static int ATTRS_58 = 58;
    /**
     * ATTRS_59 is the last position; ATTRS has 60 entries, so an index of 60 or higher throws
     * ArrayIndexOutOfBoundsException.
     */
    public final static int ATTRS_59 = 59;

    // indexes into PAIR_ATTRS
    public final static int PAIR_ATTRS_0 = 0;
    /**
     * PAIR_ATTRS has just two entries, so these two constants cover it entirely: PAIR_ATTRS_1
     * reads 2130968841.
     */
    public final static int PAIR_ATTRS_1 = 1;

    // indexes into EXTENDED_ATTRS
    public final static int EXTENDED_ATTRS_0 = 0;
    /**
     * EXTENDED_ATTRS orders its values differently from ATTRS, so an ATTRS_ constant used on it
     * reads another value: EXTENDED_ATTRS_1 gives 16842960, while ATTRS_1 gives 16843039.
     */
    public final static int EXTENDED_ATTRS_1 = 1;
    public final static int EXTENDED_ATTRS_2 = 2;
    public final static int EXTENDED_ATTRS_3 = 3;
    public final static int EXTENDED_ATTRS_4 = 4;
    public final static int EXTENDED_ATTRS_5 = 5;
    public final static int EXTENDED_ATTRS_6 = 6;
    public final static int EXTENDED_ATTRS_7 = 7;
    public final static int EXTENDED_ATTRS_8 = 8;
    /**
     * Positions 9 to 12 have no constants; they hold 16843039, 16843040, 16843071 and 16843072,
     * the values ATTRS_1 to ATTRS_4 reach in ATTRS. EXTENDED_ATTRS_13 reads 16843551.
     */
    public final static int EXTENDED_ATTRS_13 = 13;
    public final static int EXTENDED_ATTRS_14 = 14;
    public final static int EXTENDED_ATTRS_15 = 15;
    public final static int EXTENDED_ATTRS_16 = 16;
    public final static int EXTENDED_ATTRS_17 = 17;
    public final static int EXTENDED_ATTRS_18 = 18;
    public final static int EXTENDED_ATTRS_19 = 19;
    public final static int EXTENDED_ATTRS_20 = 20;
    public final static int EXTENDED_ATTRS_21 = 21;
    public final static int EXTENDED_ATTRS_22 = 22;
    public final static int EXTENDED_ATTRS_23 = 23;
    public final static int EXTENDED_ATTRS_24 = 24;
    public final static int EXTENDED_ATTRS_25 = 25;
    public final static int EXTENDED_ATTRS_26 = 26;
    public final static int EXTENDED_ATTRS_27 = 27;
    public final static int EXTENDED_ATTRS_28 = 28;
    public final static int EXTENDED_ATTRS_29 = 29;
    public final static int EXTENDED_ATTRS_30 = 30;
    /**
     * Positions 31 and 32, holding 2130968936 and 2130968937, are skipped, so EXTENDED_ATTRS_33
     * reads 2130968938, equal to ATTRS[ATTRS_12].
     */
    public final static int EXTENDED_ATTRS_33 = 33;
    public final static int EXTENDED_ATTRS_34 = 34;
    public final static int EXTENDED_ATTRS_35 = 35;
    public final static int EXTENDED_ATTRS_36 = 36;
    public final static int EXTENDED_ATTRS_37 = 37;
    public final static int EXTENDED_ATTRS_38 = 38;
    public final static int EXTENDED_ATTRS_39 = 39;
    public final static int EXTENDED_ATTRS_40 = 40;
    public final static int EXTENDED_ATTRS_41 = 41;
    public final static int EXTENDED_ATTRS_42 = 42;
    public final static int EXTENDED_ATTRS_43 = 43;
    /**
     * From position 31 the values rise by one until 2130968976 at position 71, so
     * EXTENDED_ATTRS_44 reads 2130968936 + 13 = 2130968949.
     */
    public final static int EXTENDED_ATTRS_44 = 44;
    public final static int EXTENDED_ATTRS_45 = 45;
    public final static int EXTENDED_ATTRS_46 = 46;
    public final static int EXTENDED_ATTRS_47 = 47;
    public final static int EXTENDED_ATTRS_48 = 48;
    public final static int EXTENDED_ATTRS_49 = 49;
    public final static int EXTENDED_ATTRS_50 = 50;
    public final static int EXTENDED_ATTRS_51 = 51;
    public final static int EXTENDED_ATTRS_52 = 52;
    public final static int EXTENDED_ATTRS_53 = 53;
    public final static int EXTENDED_ATTRS_54 = 54;
    public final static int EXTENDED_ATTRS_55 = 55;
    public final static int EXTENDED_ATTRS_56 = 56;
    public final static int EXTENDED_ATTRS_57 = 57;
    public final static int EXTENDED_ATTRS_58 = 58;
    public final static int EXTENDED_ATTRS_59 = 59;
    public final static int EXTENDED_ATTRS_60 = 60;
    public final static int EXTENDED_ATTRS_61 = 61;
    public final static int EXTENDED_ATTRS_62 = 62;
    public final static int EXTENDED_ATTRS_63 = 63;
    public final static int EXTENDED_ATTRS_64 = 64;
    public final static int EXTENDED_ATTRS_65 = 65;
    public final static int EXTENDED_ATTRS_66 = 66;
    public final static int EXTENDED_ATTRS_67 = 67;
    public final static int EXTENDED_ATTRS_68 = 68;
    public final static int EXTENDED_ATTRS_69 = 69;
    public final static int EXTENDED_ATTRS_70 = 70;
    public final static int EXTENDED_ATTRS_71 = 71;
    public final static int EXTENDED_ATTRS_72 = 72;
    public final static int EXTENDED_ATTRS_73 = 73;
    public final static int EXTENDED_ATTRS_74 = 74;
    public final static int EXTENDED_ATTRS_75 = 75;
    public final static int EXTENDED_ATTRS_76 = 76;
    public final static int EXTENDED_ATTRS_77 = 77;
    public final static int EXTENDED_ATTRS_78 = 78;
    /**
     * EXTENDED_ATTRS has 80 entries, so this is its final position; it reads 2130968985.
     */
    public final static int EXTENDED_ATTRS_79 = 79;

    /**
     * Values are stored in ascending order. Adding or removing one shifts every later position, so
     * each ATTRS_ constant past that point must be renumbered to keep naming the same value.
     */
    public final static int[] ATTRS = {16842948, 16843039, 16843040, 16843071, 16843072, 2130968650, 2130968651,
            2130968703, 2130968753, 2130968754, 2130968936, 2130968937, 2130968938, 2130968939, 2130968940,
            2130968941, 2130968942, 2130968943, 2130968944, 2130968945, 2130968946, 2130968947, 2130968948,
            2130968949, 2130968950, 2130968951, 2130968952, 2130968953, 2130968954, 2130968955, 2130968956,
            2130968957, 2130968958, 2130968959, 2130968960, 2130968961, 2130968962, 2130968963, 2130968964,
            2130968965, 2130968966, 2130968967, 2130968968, 2130968969, 2130968970, 2130968971, 2130968972,
            2130968973, 2130968974, 2130968975, 2130968976, 2130968978, 2130968979, 2130968980, 2130968981,
            2130968982, 2130968983, 2130968984, 2130968985, 2130968988};
    /**
     * Neither of these two values appears in ATTRS or EXTENDED_ATTRS.
     */
    public final static int[] PAIR_ATTRS = {2130968755, 2130968841};
    /**
     * Also ascending; it holds every ATTRS value except 2130968753 and 2130968988, plus values
     * ATTRS lacks such as 16842960, so the two arrays cannot share index constants.
     */
    public final static int[] EXTENDED_ATTRS = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999,
            16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553,
            16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770,
            16843840, 2130968650, 2130968651, 2130968703, 2130968754, 2130968936, 2130968937, 2130968938,
            2130968939, 2130968940, 2130968941, 2130968942, 2130968943, 2130968944, 2130968945, 2130968946,
            2130968947, 2130968948, 2130968949, 2130968950, 2130968951, 2130968952, 2130968953, 2130968954,
            2130968955, 2130968956, 2130968957, 2130968958, 2130968959, 2130968960, 2130968961, 2130968962,
            2130968963, 2130968964, 2130968965, 2130968966, 2130968967, 2130968968, 2130968969, 2130968970,
            2130968971, 2130968972, 2130968973, 2130968974, 2130968975, 2130968976, 2130968978, 2130968979,
            2130968980, 2130968981, 2130968982, 2130968983, 2130968984, 2130968985};
}
