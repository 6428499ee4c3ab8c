/*
 * Declares enums for device family, device variant, endianness, output format and tool chain, each
 * parsed from text by its own fromString. Every fromString returns null for null or blank input.
 * Unmatched text maps to UNKNOWN in three enums, to COFF in OutputFormat and to TI in ToolChain.
 * Constants given an extra string register it at construction in a map held by a nested Static
 * class. A nested class is used because an enum constructor may not touch its own enum's static
 * fields; the holder is initialized on first use.
 */
package com.ti.common.core;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Collection of common types.
 */
@SuppressWarnings("nls")
public interface ICommonTypes
{

    /**
     * Only ARM has an explicit id, so ARM is the only entry in the id index.
     */
    public enum DeviceFamily
    {
        ARM("TMS470"),
        C2000,
        C5400,
        C5500,
        C6000,
        C7000,
        MSP430,
        MSP432,
        EVE,
        ARP32,
        IVAHD,
        PRU,
        CLA,
        UNKNOWN;

        private final String explicitId;

        DeviceFamily()
        {
            this(null);
        }

        DeviceFamily(String id)
        {
            explicitId = id;

            if (id != null)
            {
                Static.EXPLICIT_ID_INDEX.put(id, this);
            }
        }

        /**
         * Returns the explicit id when there is one, so ARM gives "TMS470" while every other
         * constant gives its own name.
         */
        public String id()
        {
            if (explicitId != null)
            {
                return explicitId;
            }

            return name();
        }

        /**
         * Input is trimmed and upper-cased before the index lookup and before valueOf, so matching
         * is case-insensitive. Example: " tms470 " finds ARM through the index, "c2000" gives
         * C2000, and "foo" gives UNKNOWN.
         */
        public static DeviceFamily fromString(String s)
        {
            if ((s == null) || ((s = s.trim()).length() == 0))
            {
                return null;
            }

            s = s.toUpperCase(Locale.ENGLISH);

            DeviceFamily v;
            v = Static.EXPLICIT_ID_INDEX.get(s);

            if (v != null)
            {
                return v;
            }

            try
            {
                return valueOf(s);
            }
            catch (IllegalArgumentException e)
            {
                return UNKNOWN;
            }
        }

        // Static Members
        private static final class Static
        {
            // Holder so the enum constructors can register into the index
            private static final Map<String, DeviceFamily> EXPLICIT_ID_INDEX = new HashMap<String, DeviceFamily>();
        }
    }


    public enum DeviceVariant
    {
        ARM7,
        ARM9,
        ARM11,
        CORTEX_A5("CortexA5"),
        CORTEX_A7("CortexA7"),
        CORTEX_A8("CortexA8"),
        CORTEX_A9("CortexA9"),
        CORTEX_A12("CortexA12"),
        CORTEX_A15("CortexA15"),
        CORTEX_A17("CortexA17"),
        CORTEX_A32("CortexA32"),
        CORTEX_A35("CortexA35"),
        CORTEX_A53("CortexA53"),
        CORTEX_A57("CortexA57"),
        CORTEX_A72("CortexA72"),
        CORTEX_A73("CortexA73"),
        CORTEX_M0("CortexM0"),
        CORTEX_M3("CortexM3"),
        CORTEX_M4("CortexM4"),
        CORTEX_M33("CortexM33"),
        CORTEX_R4("CortexR4"),
        CORTEX_R5("CortexR5"),
        C27XX,
        C28XX,
        C54XX,
        C55XX,
        C55XPLUS("C55X+"),
        C62XX,
        C64XX,
        C64XPLUS("C64X+"),
        C66XX,
        C67XX,
        C67XPLUS("C67X+"),
        C674X,
        C71XX,
        MSP430,
        MSP432,
        EVE,
        ARP32,
        IVAHD,
        PRU,
        CLA,
        CUSTOM("Custom"), 
        UNKNOWN;

        private final String explicitName;

        DeviceVariant()
        {
            this(null);
        }

        /**
         * Constants with an explicit name register it in the index, and toString then returns that
         * name.
         */
        DeviceVariant(String name)
        {
            explicitName = name;

            if (name != null)
            {
                Static.EXPLICIT_NAME_INDEX.put(name, this);
            }
        }

        @Override
        public String toString()
        {
            if (explicitName != null)
            {
                return explicitName;
            }

            return super.toString();
        }

        /**
         * The index lookup uses the trimmed text with its case unchanged; only the valueOf
         * fallback upper-cases. Example: "CortexM4" finds CORTEX_M4 through the index, and
         * "cortex_m4" gives CORTEX_M4 through valueOf. "cortexm4" misses the index and "CORTEXM4"
         * is no constant name, so it gives UNKNOWN. Likewise "c64x+" gives UNKNOWN, while "custom"
         * still gives CUSTOM.
         */
        public static DeviceVariant fromString(String s)
        {
            if ((s == null) || ((s = s.trim()).length() == 0))
            {
                return null;
            }

            DeviceVariant v;
            v = Static.EXPLICIT_NAME_INDEX.get(s);

            if (v != null)
            {
                return v;
            }

            try
            {
                return valueOf(s.toUpperCase(Locale.ENGLISH));
            }
            catch (IllegalArgumentException e)
            {
                return UNKNOWN;
            }
        }

        // Static Members

        private static final class Static
        {
            // Holder so the enum constructors can register into the index
            private static final Map<String, DeviceVariant> EXPLICIT_NAME_INDEX = new HashMap<String, DeviceVariant>();
        }
    }


    public enum Endianness
    {
        LITTLE("little"),
        BIG("big"),
        BE8("be8", "big (BE8)"),
        BE32("be32", "big (BE32)"),
        UNKNOWN;

        private final String explicitName;

        Endianness()
        {
            // The cast passes a null array, so UNKNOWN registers no alias and its toString falls
            // back to "UNKNOWN".
            this((String[])null);
        }

        /**
         * Every given string is registered as an alias, and the first one becomes the toString
         * value. Example: BE8 registers both "be8" and "big (BE8)" and prints as "be8".
         */
        Endianness(String... name)
        {
            String primaryName = (name != null) && (name.length > 0) ? name[0] : null;

            explicitName = primaryName;

            if (name != null)
            {
                for (String alias : name)
                {
                    Static.EXPLICIT_NAME_INDEX.put(alias, this);
                }
            }
        }

        @Override
        public String toString()
        {
            if (explicitName != null)
            {
                return explicitName;
            }

            return super.toString();
        }

        /**
         * Aliases match case-sensitively, and upper-cased constant names are the fallback.
         * Example: "Big" misses the index and valueOf("BIG") gives BIG. "big (be8)" misses both
         * and gives UNKNOWN.
         */
        public static Endianness fromString(String s)
        {
            if ((s == null) || ((s = s.trim()).length() == 0))
            {
                return null;
            }

            Endianness v;
            v = Static.EXPLICIT_NAME_INDEX.get(s);

            if (v != null)
            {
                return v;
            }

            try
            {
                return valueOf(s.toUpperCase(Locale.ENGLISH));
            }
            catch (IllegalArgumentException e)
            {
                return UNKNOWN;
            }
        }

        // Static Members

        private static final class Static
        {
            /**
             * Holder so the enum constructors can register into the index
             */
            private static final Map<String, Endianness> EXPLICIT_NAME_INDEX = new HashMap<String, Endianness>();
        }
    }


    public enum OutputFormat
    {
        COFF,
        ELF;

        /**
         * Blank input gives null. Any other unrecognized text, such as "hex", gives COFF rather
         * than an error.
         */
        public static OutputFormat fromString(String s)
        {
            if ((s == null) || ((s = s.trim()).length() == 0))
            {
                return null;
            }

            try
            {
                return valueOf(s.toUpperCase(Locale.ENGLISH));
            }
            catch (IllegalArgumentException e)
            {
                return COFF; // unrecognized formats default to COFF
            }
        }
    }


    public enum ToolChain
    {
        TI,
        TICLANG("TI Clang", "LLVM"),
        GNU;

        private final String displayName;

        ToolChain()
        {
            this(null, null);
        }

        /**
         * The legacy id is stored upper-cased, and the display name is never indexed.
         */
        ToolChain(String displayName, String legacyId)
        {
            this.displayName = displayName;

            if (legacyId != null)
            {
                Static.LEGACY_ID_INDEX.put(legacyId.toUpperCase(Locale.ENGLISH), this);
            }
        }

        public String toDisplayString()
        {
            return displayName != null ? displayName : name();
        }

        /**
         * Both the index lookup and valueOf use upper-cased input, so "llvm" and "ticlang" both
         * give TICLANG. The display string "TI Clang" matches neither and gives TI.
         */
        public static ToolChain fromString(String s)
        {
            if ((s == null) || ((s = s.trim()).length() == 0))
            {
                return null;
            }

            ToolChain v;
            v = Static.LEGACY_ID_INDEX.get(s.toUpperCase(Locale.ENGLISH));

            if (v != null)
            {
                return v;
            }

            try
            {
                return valueOf(s.toUpperCase(Locale.ENGLISH));
            }
            catch (IllegalArgumentException e)
            {
                return TI; // unrecognized tool chains default to TI
            }
        }

        // Static Members

        private static final class Static
        {
            // Holder so the enum constructors can register into the index
            private static final Map<String, ToolChain> LEGACY_ID_INDEX = new HashMap<String, ToolChain>();
        }
    }

}
