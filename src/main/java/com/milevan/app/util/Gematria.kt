package com.milevan.app.util

/**
 * Hebrew numerals (gematria) for verse numbers, with the standard rule
 * that 15 = ט"ו and 16 = ט"ז (avoiding spellings of the divine name).
 */
object Gematria {
    fun of(n: Int, withPunct: Boolean = true): String {
        // Outside 1..999 this falls back to plain digits, e.g. 1000 → "1000".
        if (n < 1 || n > 999) return n.toString()
        val ch = StringBuilder()
        var v = n
        var hundreds = v / 100; v %= 100
        val tens = v / 10;       v %= 10
        val units = v

        // ת=400 repeated as needed, then ש/ר/ק for the remainder
        while (hundreds > 0) {
            // Each ת consumes 400, so 800 → תת and 500 → תק; the when then covers the 1–3
            // remainder.
            if (hundreds >= 4) {
                ch.append('ת')
                hundreds -= 4
                continue
            }
            when (hundreds) {
                3 -> ch.append('ש')
                2 -> ch.append('ר')
                else -> ch.append('ק')
            }
            hundreds = 0
        }
        // Special-case 15 → ט"ו, 16 → ט"ז
        if (tens == 1 && units == 5) {
            ch.append("טו")
        } else if (tens == 1 && units == 6) {
            ch.append("טז")
        } else {
            val t = arrayOf("", "י", "כ", "ל", "מ", "נ", "ס", "ע", "פ", "צ")[tens]
            val u = arrayOf("", "א", "ב", "ג", "ד", "ה", "ו", "ז", "ח", "ט")[units]
            if (tens > 0) ch.append(t)
            if (units > 0) ch.append(u)
        }

        if (!withPunct) return ch.toString()
        // Insert geresh/gershayim: gershayim before final letter, geresh for single char
        val s = ch.toString()
        // s is never empty because n ≥ 1. Examples: 5 → ה׳, 15 → ט״ו, 115 → קט״ו.
        return if (s.length == 1) s + "\u05f3" else s.substring(0, s.length - 1) + "\u05f4" + s.last()
    }
}
