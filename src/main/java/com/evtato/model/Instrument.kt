/*
 * Builds a fixed catalog of instruments, each pairing named tunings with a filter band (highPassHz
 * to lowPassHz) and a set of detection parameters. Each tuning is a list of strings built from
 * note names such as "E2", with an optional display label for sharps. The companion object builds
 * every instance once and gathers them into `all`. `featured` and `nonFeatured` are filtered from
 * `all`. Instances are equal only when they share the random id given at construction, never by
 * their contents.
 */
package com.evtato.model

import java.util.UUID

/**
 * Every parameter after lowPassHz has a default: minBufferSize 0, pitchTolerance 0.15, octaveBias
 * 0, confidenceMinOverride 0 and medianSmoothingBoost 0. Catalog entries override only the values
 * they need, so any entry that omits an argument keeps that default.
 */
class Instrument(
    val name: String,
    val symbol: String,
    val tunings: List<Tuning>,
    val highPassHz: Float,
    val lowPassHz: Float,
    val isFeatured: Boolean = true,
    val region: String? = null,
    val minBufferSize: Int = 0,
    val pitchTolerance: Float = 0.15f,
    val octaveBias: Float = 0f,
    val confidenceMinOverride: Float = 0f,
    val medianSmoothingBoost: Int = 0
) {
    /**
     * A getter, so it reads the first listed tuning on each access. It throws
     * IndexOutOfBoundsException if tunings is empty. Every catalog entry supplies at least one
     * tuning.
     */
    val defaultTuning: Tuning get() = tunings[0]
    /**
     * A fresh random UUID per construction. Two instruments built with identical arguments are
     * still unequal. Catalog entries are created once per process, so their ids differ from one
     * launch to the next.
     */
    val id = UUID.randomUUID()

    /**
     * Equality ignores name, tunings and every parameter and compares only id, matching hashCode
     * below.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Instrument) return false
        return id == other.id
    }

    /**
     * Hashes the same id that equals compares, so hash-based sets and maps treat each constructed
     * instance as a distinct key.
     */
    override fun hashCode(): Int = id.hashCode()

    companion object {
        // Copies the vararg strings into a list. Called with no strings, as for Piano and
        // Chromatic, it gives a tuning whose string list is empty.
        private fun t(name: String, vararg s: TuningString) = Tuning(name, s.toList())
        // Forwards a note name and an optional display label to TuningString.from. When the label
        // is omitted, null is passed.
        private fun s(n: String, display: String? = null) = TuningString.from(n, display)

        // Standard is listed first, so it is the guitar's defaultTuning. This entry uses the
        // lowest pitchTolerance in the catalog (0.14) and sets confidenceMinOverride to 0.17.
        val guitar = Instrument(
            name = "Guitar", symbol = "guitars",
            tunings = listOf(
                t("Standard", s("E2"), s("A2"), s("D3"), s("G3"), s("B3"), s("E4")),
                t("Half Step Down", s("D#2","Eb"), s("G#2","Ab"), s("C#3","Db"), s("F#3","Gb"), s("A#3","Bb"), s("D#4","Eb")),
                t("Whole Step Down (D Standard)", s("D2"), s("G2"), s("C3"), s("F3"), s("A3"), s("D4")),
                t("Drop D", s("D2"), s("A2"), s("D3"), s("G3"), s("B3"), s("E4")),
                t("Double Drop D", s("D2"), s("A2"), s("D3"), s("G3"), s("B3"), s("D4")),
                t("Drop C", s("C2"), s("G2"), s("C3"), s("F3"), s("A3"), s("D4")),
                t("Drop B", s("B1"), s("F#2","F#"), s("B2"), s("E3"), s("G#3","G#"), s("C#4","C#")),
                t("Drop A", s("A1"), s("E2"), s("A2"), s("D3"), s("F#3","F#"), s("B3")),
                t("Open D", s("D2"), s("A2"), s("D3"), s("F#3","F#"), s("A3"), s("D4")),
                t("Open E", s("E2"), s("B2"), s("E3"), s("G#3","G#"), s("B3"), s("E4")),
                t("Open G", s("D2"), s("G2"), s("D3"), s("G3"), s("B3"), s("D4")),
                t("Open C", s("C2"), s("G2"), s("C3"), s("G3"), s("C4"), s("E4")),
                t("Open A", s("E2"), s("A2"), s("E3"), s("A3"), s("C#4","C#"), s("E4")),
                t("DADGAD", s("D2"), s("A2"), s("D3"), s("G3"), s("A3"), s("D4")),
                t("CGCGCD (Celtic)", s("C2"), s("G2"), s("C3"), s("G3"), s("C4"), s("D4")),
                t("CGDGBD (Orkney)", s("C2"), s("G2"), s("D3"), s("G3"), s("B3"), s("D4")),
                t("DGCGCD (Rain Song)", s("D2"), s("G2"), s("C3"), s("G3"), s("C4"), s("D4")),
                t("CGCFCE (Nick Drake)", s("C2"), s("G2"), s("C3"), s("F3"), s("C4"), s("E4")),
                t("New Standard (Fripp)", s("C2"), s("G2"), s("D3"), s("A3"), s("E4"), s("G4")),
                t("Nashville (High Strung)", s("E3"), s("A3"), s("D4"), s("G4"), s("B3"), s("E4")),
                t("BADGBE", s("B1"), s("A2"), s("D3"), s("G3"), s("B3"), s("E4"))
            ),
            highPassHz = 50f, lowPassHz = 700f,
            pitchTolerance = 0.14f,
            confidenceMinOverride = 0.17f,
            medianSmoothingBoost = 0
        )

        // Each tuning lists twelve strings as six adjacent pairs, lower note first. The two
        // highest pairs repeat the same note and label (B3,B3 and E4,E4), so each list contains
        // exact duplicates that code matching by note will find twice.
        val guitar12String = Instrument(
            name = "12-String Guitar", symbol = "guitars",
            tunings = listOf(
                t("Standard",
                    s("E2","E"), s("E3","E (oct)"),
                    s("A2","A"), s("A3","A (oct)"),
                    s("D3","D"), s("D4","D (oct)"),
                    s("G3","G"), s("G4","G (oct)"),
                    s("B3","B"), s("B3","B"),
                    s("E4","E"), s("E4","E")
                ),
                t("Half Step Down",
                    s("D#2","Eb"), s("D#3","Eb (oct)"),
                    s("G#2","Ab"), s("G#3","Ab (oct)"),
                    s("C#3","Db"), s("C#4","Db (oct)"),
                    s("F#3","Gb"), s("F#4","Gb (oct)"),
                    s("A#3","Bb"), s("A#3","Bb"),
                    s("D#4","Eb"), s("D#4","Eb")
                ),
                t("Drop D",
                    s("D2","D"), s("D3","D (oct)"),
                    s("A2","A"), s("A3","A (oct)"),
                    s("D3","D"), s("D4","D (oct)"),
                    s("G3","G"), s("G4","G (oct)"),
                    s("B3","B"), s("B3","B"),
                    s("E4","E"), s("E4","E")
                )
            ),
            highPassHz = 50f, lowPassHz = 900f, pitchTolerance = 0.18f
        )

        // String count varies by tuning here: 4, 5 or 6 entries. Code must not assume a fixed
        // count per instrument. The 5-String Drop A tuning reaches A0, the lowest note in this
        // entry.
        val bass = Instrument(
            name = "Bass", symbol = "guitars",
            tunings = listOf(
                t("Standard 4-String", s("E1"), s("A1"), s("D2"), s("G2")),
                t("Drop D", s("D1"), s("A1"), s("D2"), s("G2")),
                t("Drop C", s("C1"), s("G1"), s("C2"), s("F2")),
                t("Half Step Down", s("D#1","Eb"), s("G#1","Ab"), s("C#2","Db"), s("F#2","Gb")),
                t("Whole Step Down", s("D1"), s("G1"), s("C2"), s("F2")),
                t("5-String", s("B0"), s("E1"), s("A1"), s("D2"), s("G2")),
                t("5-String Drop A", s("A0"), s("E1"), s("A1"), s("D2"), s("G2")),
                t("6-String", s("B0"), s("E1"), s("A1"), s("D2"), s("G2"), s("C3"))
            ),
            highPassHz = 25f, lowPassHz = 400f, pitchTolerance = 0.20f,
            confidenceMinOverride = 0.25f
        )

        // Strings are kept in playing order, not pitch order. In Standard, G4 comes before the
        // lower C4. Every detection parameter keeps its default.
        val ukulele = Instrument(
            name = "Ukulele", symbol = "guitars",
            tunings = listOf(
                t("Standard (GCEA)", s("G4"), s("C4"), s("E4"), s("A4")),
                t("Low G", s("G3"), s("C4"), s("E4"), s("A4")),
                t("Baritone (DGBE)", s("D3"), s("G3"), s("B3"), s("E4")),
                t("D Tuning (ADF#B)", s("A4"), s("D4"), s("F#4","F#"), s("B4"))
            ),
            highPassHz = 100f, lowPassHz = 1000f
        )

        // Both violin tunings end on E5. Only the lowest string changes between them, G3 to A3.
        val violin = Instrument(
            name = "Violin", symbol = "music.note",
            tunings = listOf(
                t("Standard", s("G3"), s("D4"), s("A4"), s("E5")),
                t("Cross Tuning (AEAE)", s("A3"), s("E4"), s("A4"), s("E5"))
            ),
            highPassHz = 150f, lowPassHz = 1400f, pitchTolerance = 0.15f
        )

        // The only tuning is Standard, so defaultTuning is C3-G3-D4-A4. This entry shares
        // medianSmoothingBoost 2 with Cello; no other entry sets it above 1.
        val viola = Instrument(
            name = "Viola", symbol = "music.note",
            tunings = listOf(t("Standard", s("C3"), s("G3"), s("D4"), s("A4"))),
            highPassHz = 100f, lowPassHz = 3500f, pitchTolerance = 0.18f,
            medianSmoothingBoost = 2
        )

        // Cello uses a wider pitchTolerance (0.22) than Viola, with the same medianSmoothingBoost
        // of 2.
        val cello = Instrument(
            name = "Cello", symbol = "music.note",
            tunings = listOf(t("Standard", s("C2"), s("G2"), s("D3"), s("A3"))),
            highPassHz = 50f, lowPassHz = 2500f, pitchTolerance = 0.22f,
            medianSmoothingBoost = 2
        )

        // Same string notes as Violin in the first tuning, but with a wider filter band up to 4000
        // Hz.
        val mandolin = Instrument(
            name = "Mandolin", symbol = "music.note",
            tunings = listOf(
                t("Standard (GDAE)", s("G3"), s("D4"), s("A4"), s("E5")),
                t("Cross Tuning (ADAE)", s("A3"), s("D4"), s("A4"), s("E5"))
            ),
            highPassHz = 150f, lowPassHz = 4000f, pitchTolerance = 0.15f
        )

        // Each banjo tuning lists a high short string first (G4 or F#4), above the strings that
        // follow it.
        val banjo = Instrument(
            name = "Banjo", symbol = "music.note",
            tunings = listOf(
                t("Open G (5-String)", s("G4"), s("D3"), s("G3"), s("B3"), s("D4")),
                t("Double C", s("G4"), s("C3"), s("G3"), s("C4"), s("D4")),
                t("Open D", s("F#4","F#"), s("D3"), s("F#3","F#"), s("A3"), s("D4")),
                t("Standard C", s("G4"), s("C3"), s("G3"), s("B3"), s("D4"))
            ),
            highPassHz = 80f, lowPassHz = 3000f, pitchTolerance = 0.18f
        )

        // A single tuning with no strings. Piano sets minBufferSize 8192 and octaveBias -0.3, the
        // same values Double Bass uses, plus confidenceMinOverride 0.20.
        val piano = Instrument(
            name = "Piano", symbol = "pianokeys",
            tunings = listOf(t("All 88 Keys")),
            highPassHz = 20f, lowPassHz = 5000f,
            minBufferSize = 8192,
            pitchTolerance = 0.25f,
            octaveBias = -0.3f,
            confidenceMinOverride = 0.20f,
            medianSmoothingBoost = 0
        )

        // Like Piano, its only tuning has no strings, but every detection parameter keeps its
        // default.
        val chromatic = Instrument(
            name = "Chromatic", symbol = "tuningfork",
            tunings = listOf(t("All Notes")),
            highPassHz = 50f, lowPassHz = 3000f
        )

        // pitchTolerance 0.30 is the largest in the catalog. The Viennese tuning has five strings
        // while C Extension has four, so string count differs between tunings.
        val doubleBass = Instrument(
            name = "Double Bass", symbol = "music.note.list",
            tunings = listOf(
                t("Standard 4-String", s("E1"), s("A1"), s("D2"), s("G2")),
                t("Solo Tuning", s("F#1","F#"), s("B1"), s("E2"), s("A2")),
                t("5-String", s("B0"), s("E1"), s("A1"), s("D2"), s("G2")),
                t("C Extension", s("C1"), s("A1"), s("D2"), s("G2")),
                t("Viennese", s("F1"), s("A1"), s("D2"), s("F#2","F#"), s("A2"))
            ),
            highPassHz = 22f, lowPassHz = 1500f,
            minBufferSize = 8192,
            pitchTolerance = 0.30f,
            octaveBias = -0.3f,
            confidenceMinOverride = 0.15f,
            medianSmoothingBoost = 1
        )

        // This is the first entry with isFeatured = false. Every non-featured entry also sets a
        // region, and no featured entry does.
        val oud = Instrument(
            name = "Oud", symbol = "music.note.list",
            tunings = listOf(
                t("Arabic Standard", s("C2"), s("F2"), s("A2"), s("D3"), s("G3"), s("C4")),
                t("Iraqi", s("F2"), s("A2"), s("D3"), s("G3"), s("C4"), s("F4")),
                t("Turkish (Bolahenk)", s("C#2","C#"), s("F#2","F#"), s("B2"), s("E3"), s("A3"), s("D4")),
                t("Egyptian (D Standard)", s("D2"), s("G2"), s("A2"), s("D3"), s("G3"), s("C4"))
            ),
            highPassHz = 50f, lowPassHz = 2500f,
            isFeatured = false, region = "Middle East",
            pitchTolerance = 0.20f
        )

        // Three strings, listed out of pitch order (A3, D4, G3 in Long-Neck Standard).
        val saz = Instrument(
            name = "Saz", symbol = "music.note.list",
            tunings = listOf(
                t("Long-Neck Standard", s("A3"), s("D4"), s("G3")),
                t("Short-Neck Standard", s("A3"), s("G3"), s("D4")),
                t("Bozuk Düzen (Open)", s("A3"), s("D4"), s("E4"))
            ),
            highPassHz = 80f, lowPassHz = 2500f,
            isFeatured = false, region = "Turkey",
            pitchTolerance = 0.18f
        )

        // E5 appears twice in the single tuning, at the third and fifth positions.
        val charango = Instrument(
            name = "Charango", symbol = "music.note.list",
            tunings = listOf(t("Standard", s("G4"), s("C5"), s("E5"), s("A4"), s("E5"))),
            highPassHz = 150f, lowPassHz = 3000f,
            isFeatured = false, region = "Andes",
            pitchTolerance = 0.15f
        )

        // The first tuning descends after its first string, while the second rises string by
        // string.
        val cuatroVenezolano = Instrument(
            name = "Cuatro Venezolano", symbol = "music.note.list",
            tunings = listOf(
                t("Standard (Re-entrant)", s("A4"), s("D4"), s("F#4","F#"), s("B3")),
                t("Ascending", s("G3"), s("C4"), s("E4"), s("A4"))
            ),
            highPassHz = 150f, lowPassHz = 2500f,
            isFeatured = false, region = "Venezuela",
            pitchTolerance = 0.15f
        )

        // Five strings in a non-ascending order, B3, E4, A3, D4, G4.
        val cuatroPuertorriqueno = Instrument(
            name = "Cuatro Puertorriqueño", symbol = "music.note.list",
            tunings = listOf(t("Standard", s("B3"), s("E4"), s("A3"), s("D4"), s("G4"))),
            highPassHz = 100f, lowPassHz = 3000f,
            isFeatured = false, region = "Puerto Rico",
            pitchTolerance = 0.18f
        )

        // Both tunings hold identical string lists and differ only by name. A lookup by string
        // notes cannot tell them apart.
        val tresCubano = Instrument(
            name = "Tres Cubano", symbol = "music.note.list",
            tunings = listOf(
                t("C Major (Octave 1st)", s("G4"), s("C4"), s("E4")),
                t("C Major (Unisons)", s("G4"), s("C4"), s("E4"))
            ),
            highPassHz = 150f, lowPassHz = 2500f,
            isFeatured = false, region = "Cuba",
            pitchTolerance = 0.15f
        )

        // The Trichordo tuning repeats D4 at both ends, with three strings against four in the
        // others.
        val bouzouki = Instrument(
            name = "Bouzouki", symbol = "music.note.list",
            tunings = listOf(
                t("Greek Tetrachordo (CFAD)", s("C4"), s("F4"), s("A3"), s("D4")),
                t("Greek Trichordo (DAD)", s("D4"), s("A3"), s("D4")),
                t("Irish (GDAD)", s("G2"), s("D3"), s("A3"), s("D4")),
                t("Irish ADAD", s("A2"), s("D3"), s("A3"), s("D4"))
            ),
            highPassHz = 60f, lowPassHz = 3000f,
            isFeatured = false, region = "Greece / Ireland",
            pitchTolerance = 0.18f
        )

        // Three of the four tunings repeat their first note on the second string (E4,E4 / A3,A3 /
        // E3,E3).
        val balalaika = Instrument(
            name = "Balalaika", symbol = "music.note.list",
            tunings = listOf(
                t("Prima (E E A)", s("E4"), s("E4"), s("A4")),
                t("Secunda (A A D)", s("A3"), s("A3"), s("D4")),
                t("Alto (E E A)", s("E3"), s("E3"), s("A3")),
                t("Bass (E A D)", s("E2"), s("A2"), s("D3"))
            ),
            highPassHz = 60f, lowPassHz = 3500f,
            isFeatured = false, region = "Russia",
            pitchTolerance = 0.18f
        )

        // The catalog's only two-string entry, in both tunings.
        val erhu = Instrument(
            name = "Erhu", symbol = "music.note.list",
            tunings = listOf(
                t("Standard (D-A)", s("D4"), s("A4")),
                t("Low (G-D)", s("G3"), s("D4"))
            ),
            highPassHz = 150f, lowPassHz = 4000f,
            isFeatured = false, region = "China",
            pitchTolerance = 0.15f
        )

        // A single four-string tuning, so defaultTuning is always A2-D3-E3-A3.
        val pipa = Instrument(
            name = "Pipa", symbol = "music.note.list",
            tunings = listOf(t("Standard (A-D-E-A)", s("A2"), s("D3"), s("E3"), s("A3"))),
            highPassHz = 80f, lowPassHz = 2500f,
            isFeatured = false, region = "China",
            pitchTolerance = 0.18f
        )

        // Companion properties initialise in declaration order, so this list must stay below every
        // instance it names. An entry declared after it would still be null when the list is
        // built. The list order sets the order of featured and nonFeatured, and doubleBass sits
        // after cello here rather than in declaration order.
        val all = listOf(
            guitar, guitar12String, bass, ukulele, violin, viola, cello, doubleBass,
            mandolin, banjo, piano, chromatic,
            oud, saz, charango, cuatroVenezolano, cuatroPuertorriqueno, tresCubano,
            bouzouki, balalaika, erhu, pipa
        )
        // A getter that filters `all` afresh on each access, keeping list order. It yields the 12
        // entries from guitar through chromatic, while nonFeatured yields the other 10.
        val featured get() = all.filter { it.isFeatured }
        val nonFeatured get() = all.filter { !it.isFeatured }
    }
}
