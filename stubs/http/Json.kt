/*
 * Reads JSON by recursive descent, with one Reader moving a position through the text. parse()
 * accepts only a single value with nothing but whitespace after it, and every number comes back as
 * a Double, so 3 reads as 3.0.
 */
package stubs.http

import java.util.Locale

/**
 * Just enough JSON for the stand-ins, by hand (no org.json outside Android): parse() gives
 * Map<String, Any?>, List<Any?>, String, Double, Boolean or null; string() and number() write values.
 */
object Json {
    fun parse(text: String): Any? {
        val reader = Reader(text)
        reader.skipSpace()
        val value = reader.value()
        reader.skipSpace()
        if (!reader.atEnd()) throw IllegalArgumentException("Trailing characters at ${reader.pos}")
        return value
    }

    fun string(s: String): String {
        val sb = StringBuilder("\"")
        for (c in s) {
            when {
                c == '"' -> sb.append("\\\"")
                c == '\\' -> sb.append("\\\\")
                c == '\n' -> sb.append("\\n")
                c == '\r' -> sb.append("\\r")
                c == '\t' -> sb.append("\\t")
                c < ' ' -> sb.append(String.format(Locale.ROOT, "\\u%04x", c.code))
                else -> sb.append(c)
            }
        }
        return sb.append('"').toString()
    }

    fun strings(list: List<String>): String = list.joinToString(",", "[", "]") { string(it) }

    /**
     * Double.toString gives 30.0 for 30.0 and 1.0E7 for ten million, and both are valid JSON
     * numbers.
     */
    fun number(d: Double): String = d.toString()

    private class Reader(val text: String) {
        var pos = 0

        fun atEnd() = pos >= text.length

        fun skipSpace() {
            while (pos < text.length && text[pos] in " \t\r\n") pos++
        }

        fun value(): Any? {
            if (atEnd()) throw IllegalArgumentException("Unexpected end")
            return when (val c = text[pos]) {
                '{' -> obj()
                '[' -> array()
                '"' -> str()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> if (c == '-' || c in '0'..'9') num() else throw IllegalArgumentException("Unexpected '$c' at $pos")
            }
        }

        private fun word(w: String, result: Any?): Any? {
            if (!text.startsWith(w, pos)) throw IllegalArgumentException("Bad literal at $pos")
            pos += w.length
            return result
        }

        private fun expect(c: Char) {
            skipSpace()
            if (atEnd() || text[pos] != c) throw IllegalArgumentException("Expected '$c' at $pos")
            pos++
        }

        private fun obj(): Map<String, Any?> {
            val map = LinkedHashMap<String, Any?>()
            pos++
            skipSpace()
            if (!atEnd() && text[pos] == '}') {
                pos++
                return map
            }
            while (true) {
                skipSpace()
                if (atEnd() || text[pos] != '"') throw IllegalArgumentException("Expected a key at $pos")
                val key = str()
                expect(':')
                skipSpace()
                map[key] = value()
                skipSpace()
                if (!atEnd() && text[pos] == ',') {
                    pos++
                    continue
                }
                expect('}')
                return map
            }
        }

        private fun array(): List<Any?> {
            val list = ArrayList<Any?>()
            pos++
            skipSpace()
            if (!atEnd() && text[pos] == ']') {
                pos++
                return list
            }
            while (true) {
                skipSpace()
                list.add(value())
                skipSpace()
                if (!atEnd() && text[pos] == ',') {
                    pos++
                    continue
                }
                expect(']')
                return list
            }
        }

        private fun str(): String {
            val sb = StringBuilder()
            pos++
            while (true) {
                if (atEnd()) throw IllegalArgumentException("Unterminated string")
                val c = text[pos++]
                when {
                    c == '"' -> return sb.toString()
                    c == '\\' -> {
                        if (atEnd()) throw IllegalArgumentException("Unterminated string")
                        when (val e = text[pos++]) {
                            '"', '\\', '/' -> sb.append(e)
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000c')
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            'u' -> {
                                if (pos + 4 > text.length) throw IllegalArgumentException("Bad escape at $pos")
                                sb.append(text.substring(pos, pos + 4).toInt(16).toChar())
                                pos += 4
                            }
                            else -> throw IllegalArgumentException("Bad escape at $pos")
                        }
                    }
                    c < ' ' -> throw IllegalArgumentException("Control character in string at $pos")
                    else -> sb.append(c)
                }
            }
        }

        private fun num(): Double {
            val start = pos
            while (pos < text.length && text[pos] in "+-0123456789.eE") pos++
            return text.substring(start, pos).toDoubleOrNull()
                ?: throw IllegalArgumentException("Bad number at $start")
        }
    }
}
