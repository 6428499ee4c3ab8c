/*
 * Checks the text lookups of the ICommonTypes enumerations: how each fromString trims, matches
 * case and falls back, and what id, toString and toDisplayString show. In every checked case,
 * blank or null input gives null. Text that matches nothing gives UNKNOWN for families, variants
 * and endianness, COFF for output formats and TI for tool chains.
 */
package com.ti.common.core;

import static com.ti.common.core.ICommonTypes.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CommonTypesTest {

    @Test
    void deviceFamilyFindsIdsAndNamesInAnyCase() {
        // The padded " tms470 " is expected to be trimmed and matched against the family id in any
        // case, while "arm" matches the constant name, so both lead to ARM.
        assertSame(DeviceFamily.ARM, DeviceFamily.fromString(" tms470 "));
        assertSame(DeviceFamily.ARM, DeviceFamily.fromString("arm"));
        assertSame(DeviceFamily.UNKNOWN, DeviceFamily.fromString("x"));
        assertNull(DeviceFamily.fromString(" "));
        assertNull(DeviceFamily.fromString(null));
        assertEquals("TMS470", DeviceFamily.ARM.id());
        assertEquals("C2000", DeviceFamily.C2000.id());
    }

    @Test
    void deviceVariantMatchesExplicitNamesExactlyAndConstantNamesInAnyCase() {
        assertSame(DeviceVariant.CORTEX_A5, DeviceVariant.fromString("CortexA5"));
        assertSame(DeviceVariant.CORTEX_A5, DeviceVariant.fromString("cortex_a5"));
        // "cortexa5" matches neither the explicit name "CortexA5", which must match exactly, nor
        // the constant name CORTEX_A5 with its underscore. For the same reason "c55x+" falls to
        // UNKNOWN while "C55X+" matches.
        assertSame(DeviceVariant.UNKNOWN, DeviceVariant.fromString("cortexa5"));
        assertSame(DeviceVariant.C55XPLUS, DeviceVariant.fromString("C55X+"));
        assertSame(DeviceVariant.UNKNOWN, DeviceVariant.fromString("c55x+"));
        assertNull(DeviceVariant.fromString(""));
        assertEquals("CortexA5", DeviceVariant.CORTEX_A5.toString());
        assertEquals("ARM7", DeviceVariant.ARM7.toString());
    }

    @Test
    void endiannessTakesEveryAliasAndShowsTheFirst() {
        assertSame(Endianness.BE8, Endianness.fromString("big (BE8)"));
        assertSame(Endianness.BE8, Endianness.fromString("be8"));
        assertSame(Endianness.BE8, Endianness.fromString("BE8"));
        // Aliases keep their case, so "big (BE8)" matches but "Big (be8)" does not; the constant
        // name BE8 is accepted in any case.
        assertSame(Endianness.UNKNOWN, Endianness.fromString("Big (be8)"));
        assertNull(Endianness.fromString("\t"));
        assertEquals("be32", Endianness.BE32.toString());
        assertEquals("UNKNOWN", Endianness.UNKNOWN.toString());
    }

    @Test
    void outputFormatAndToolChainFallBackToTheirDefaults() {
        assertSame(OutputFormat.ELF, OutputFormat.fromString("elf"));
        // "xcoff" is expected to give COFF, and "TI Clang", the display string of TICLANG, parses
        // to TI rather than back to TICLANG.
        assertSame(OutputFormat.COFF, OutputFormat.fromString("xcoff"));
        assertNull(OutputFormat.fromString(" "));
        assertSame(ToolChain.TICLANG, ToolChain.fromString("llvm"));
        assertSame(ToolChain.TICLANG, ToolChain.fromString("ticlang"));
        assertSame(ToolChain.GNU, ToolChain.fromString("gnu"));
        assertSame(ToolChain.TI, ToolChain.fromString("TI Clang"));
        assertNull(ToolChain.fromString(null));
        assertEquals("TI Clang", ToolChain.TICLANG.toDisplayString());
        assertEquals("GNU", ToolChain.GNU.toDisplayString());
    }
}
