/*
 * Splits, joins, sorts and compares lines of text, breaks a command-like string into words while
 * honouring single or double quotes and backslash escapes, and formats bytes as hex. Both quote
 * splitters walk the trimmed string one character at a time, track which quote is still open, and
 * share the escapableChars set. splitToLineSequence underlies splitToLineList, sortLines and
 * compareLines, so all of them split on '\n' alone. editDistance and braceExpand stand on their
 * own.
 */
package hydraulic.kotlin.utils.text

fun CharSequence.splitToLineSequence(): Sequence<String> {
    // Only '\n' splits, so a '\r' from CRLF input is still part of each element passed to the
    // mapping closure, and an empty input gives one empty element.
    return splitToSequence('\n').map(TextUtilsSplitToLineSequenceClosure)
}

fun CharSequence.splitToLineList(): List<String> {
    return splitToLineSequence().toList()
}

// Unlike Kotlin's default string join, a separator is also appended after the last element.
fun <T> Iterable<T>.joinToLines(prefix: String = "", separator: String = System.lineSeparator(), transform: ((T) -> String) = TextUtilsJoinToLinesClosure): String {
    // For [a, b] with prefix "- ", separator "\n" and an identity transform, the result is "- a\n-
    // b\n"; an empty iterable yields just the separator.
    return joinToString(separator = separator) { prefix + transform(it) } + separator
}

fun <T> Sequence<T>.joinToLines(prefix: String = "", separator: String = System.lineSeparator(), transform: ((T) -> String) = TextUtilsSequenceJoinToLinesClosure): String {
    return joinToString(separator = separator) { prefix + transform(it) } + separator
}

fun <T> Iterable<T>.bulletedList(separator: String = System.lineSeparator(), indent: Int = 0, bullet: String = "•", transform: ((T) -> String) = TextUtilsBulletedListClosure): String {
    // The prefix is indent spaces, then the bullet, then one space, so indent 2 gives "  • "
    // before each item; a negative indent makes repeat throw.
    return joinToLines( " ".repeat(indent) + bullet + " ", separator, transform)
}

// FIXME: doesn't handle quotes not at start/end of word, use matcher.
fun String.splitQuoted(): Sequence<Pair<String, Char?>> {
    // Yields each word paired with the quote character that closed it, or null if unquoted; the
    // quote characters themselves are dropped.
    val s = trim()
    val lastIndex = s.lastIndex
    return sequence {
        val currentWord = StringBuilder()
        var expectedQuoteChar: Char? = null
        var quoteChar: Char? = null

        // quoteChar is reset even when the word is blank and skipped, so an empty pair of quotes
        // yields nothing and its quote does not carry over to the next word.
        suspend fun SequenceScope<Pair<String, Char?>>.yieldCurrentWord() {
            val word = currentWord.toString()
            if (word.isNotBlank()) {
                yield(word to quoteChar)
            }
            quoteChar = null
            currentWord.clear()
        }

        var i = 0
        while (i <= lastIndex) {
            when {
                // Spaces split words only while no quote is open; inside quotes they fall through
                // to the else branch and stay in the word.
                s[i] == ' ' && expectedQuoteChar == null -> yieldCurrentWord()
                (s[i] == '"' || s[i] == '\'') && expectedQuoteChar == null -> expectedQuoteChar = s[i]
                (s[i] == '"' || s[i] == '\'') && expectedQuoteChar == s[i] -> {
                    // Only the same quote kind closes the group; the other kind inside it is
                    // appended literally by the else branch.
                    quoteChar = expectedQuoteChar
                    expectedQuoteChar = null
                }
                // A backslash before a quote or another backslash appends only the escaped
                // character and skips it with ++i, so a\"b becomes a"b; any other backslash, or a
                // trailing one, is kept.
                s[i] == '\\' && i != lastIndex && escapableChars.contains(s[i+1]) -> {
                    currentWord.append(s[++i])
                }
                else -> currentWord.append(s[i])
            }
            i++
        }

        // The loop yields only at spaces, so the last word is flushed here; an unclosed quote
        // simply leaves its text in this word.
        yieldCurrentWord()
    }
}

// FIXME: doesn't properly handle quotes not at start/end of word, use matcher.
fun String.splitAroundQuotes(): List<String> {
    // Unlike splitQuoted, quote characters and escape backslashes stay in each word and only
    // decide where spaces split, so say "a b" c gives say, "a b" and c.
    val s = trim()
    val lastIndex = s.lastIndex
    val workingStrings = mutableListOf<String>()
    val currentWord = StringBuilder()
    var expectedQuoteChar: Char? = null

    fun yieldCurrentWord() {
        val word = currentWord.toString()
        if (word.isNotBlank()) {
            workingStrings += word
        }
        currentWord.clear()
    }

    var i = 0
    while (i <= lastIndex) {
        var append = true
        when {
            s[i] == ' ' && expectedQuoteChar == null -> {
                yieldCurrentWord()
                append = false
            }
            (s[i] == '"' || s[i] == '\'') && expectedQuoteChar == null -> expectedQuoteChar = s[i]
            (s[i] == '"' || s[i] == '\'') && expectedQuoteChar == s[i] -> expectedQuoteChar = null
            // The backslash is appended here and i is advanced so the shared append below adds the
            // escaped character, keeping both, e.g. \' stays \'.
            s[i] == '\\' && i != lastIndex && escapableChars.contains(s[i+1]) -> {
                currentWord.append('\\')
                ++i
            }
        }
        if (append) {
            currentWord.append(s[i])
        }
        i++
    }

    yieldCurrentWord()
    return workingStrings
}

fun String.truncate(toLength: Int, ellipsis: String = "…"): String {
    // Whitespace is trimmed from the cut text before the ellipsis, so "hello world" truncated to 6
    // gives "hello…"; the result can exceed toLength by the ellipsis length.
    return if (length > toLength) substring(0, toLength).trim() + ellipsis else this
}

fun ByteArray.toHexString(): String {
    return joinToString("", transform = TextUtilsToHexStringClosure)
}

/**
 * Hex and character columns accumulate per row and are flushed after every 16 bytes with the
 * running offset; a final partial row is flushed after the loop, and an empty array gives an empty
 * string.
 */
fun ByteArray.toHexDump(): String {
    val line = StringBuilder()
    val ascii = StringBuilder()
    val dump = StringBuilder()
    var progress = 0
    var offset = 0

    for (b in this) {
        // Byte is signed, but %x formats its two's-complement bits, so -1 gives ff.
        line.append("%02x ".format(b))
        // Negative bytes, i.e. 0x80 to 0xff, also fall below 32 and become '.', so only 32 to 127
        // print as characters.
        if (b < 32) {
            ascii.append(".")
        }
        else {
            ascii.append("%c".format(b))
        }

        progress++

        // 16 bytes per line
        if (progress >= 16) {
            appendHexDumpLine(dump, offset, line, ascii)
            line.clear()
            ascii.clear()
            progress = 0
            offset += 16
        }
    }

    if (progress > 0) {
        appendHexDumpLine(dump, offset, line, ascii)
    }

    return dump.toString()
}

private fun appendHexDumpLine(lines: StringBuilder, offset: Int, hex: StringBuilder, ascii: StringBuilder) {
    lines
            .append("%08x".format(offset))
            .append(": ")
            .append("%-48s".format(hex))
            .append("│ ")
            .append(ascii)
            .append("\n")
}

fun String.sortLines(): String {
    // Lines are sorted lexicographically and rejoined with System.lineSeparator() between and
    // after them, though the input was split on '\n' only.
    return splitToLineSequence().sorted().asIterable().joinToLines()
}

/**
 * Every '\r' is dropped, including a lone one not followed by '\n'.
 */
fun CharSequence.toUNIXLineEndings(): String {
    val sb = StringBuilder()
    for (c in this) {
        if (c == '\r') {
            continue
        }
        sb.append(c)
    }
    return sb.toString()
}

/**
 * Only these characters may follow a backslash as an escape in the two quote splitters.
 */
private val escapableChars = setOf('"', '\'', '\\')

// TODO: Possibly this should be a matcher
fun String.compareLines(other: String): Int {
    // Returns the zero-based index of the first differing line, or of the first line only one side
    // has, and -1 when all match; "a\nb" against "a\nc" gives 1, and so does "a" against "a\n",
    // since the latter splits into a and an empty line.
    val thisIter = splitToLineSequence().iterator()
    val otherIter = other.splitToLineSequence().iterator()

    var lineNum = 0
    while (thisIter.hasNext() && otherIter.hasNext()) {
        val thisLine = thisIter.next()
        val otherLine = otherIter.next()
        if (thisLine != otherLine) return lineNum
        lineNum++
    }
    if (thisIter.hasNext() != otherIter.hasNext()) return lineNum
    return -1
}

fun splitArrow(string: String, requireBothSides: Boolean = false) =
        string.split(" -> ").let {
            when (it.size) {
                0 -> throw IllegalArgumentException("Empty string not valid.")
                1 -> {
                    if (requireBothSides) {
                        throw IllegalArgumentException("Must map one thing to another with a ->")
                    }
                    it[0].trim() to null
                }
                2 -> it[0].trim() to it[1].trim()
                else -> throw IllegalArgumentException("String may not contain more than one arrow: $string")
            }
        }

/**
 * groupIndex counts capturing groups from zero; for a(\d)b with groupIndex 0 and a transform that
 * doubles its text, "a1b" becomes "a11b", and a match where the group took no part is left as it
 * was.
 */
fun Regex.replaceGroupMatch(string: CharSequence, groupIndex: Int, transform: (String) -> String): String {
    return replace(string) {
        val group = it.groups[groupIndex + 1] // Group zero aways exists and is the whole match
        group?.let { matchGroup ->
            val before = string.substring(it.range.first until matchGroup.range.first)
            // range.last is inclusive, hence the +1 and the closed range up to the match's last
            // index.
            val after = string.substring(matchGroup.range.last + 1..it.range.last)
            before + transform(matchGroup.value) + after
        } ?: it.value
    }
}

/**
 * Quotes only when some character from charsThatNeedQuoting occurs; each quoteChar inside is then
 * prefixed with escape, while escape characters already present are left as they are.
 */
fun String.maybeQuote(quoteChar: Char = '"', charsThatNeedQuoting: String = " ", escape: Char = '\\'): String {
    for (c in this) {
        if (c in charsThatNeedQuoting) {
            val escaped = replace(quoteChar.toString(), "$escape$quoteChar")
            return buildString {
                append(quoteChar)
                append(escaped)
                append(quoteChar)
            }
        }
    }
    return this
}

/** The Levenshtein distance: the fewest single-character insertions, deletions and substitutions that turn this into [other]. */
fun String.editDistance(other: String): Int {
    // Keeps two rows of the table: previous[j] is the distance from the first i characters of this
    // to the first j of other, starting at j insertions; with an empty receiver the result is
    // other.length.
    var previous = IntArray(other.length + 1) { it }
    for (i in indices) {
        val current = IntArray(other.length + 1)
        current[0] = i + 1
        for (j in other.indices) {
            val substitution = previous[j] + if (this[i] == other[j]) 0 else 1
            // Takes the cheapest of a match or substitution (diagonal), a deletion (above) and an
            // insertion (left); kitten to sitting gives 3.
            current[j + 1] = minOf(substitution, previous[j + 1] + 1, current[j] + 1)
        }
        previous = current
    }
    return previous[other.length]
}

/**
 * Shell-style brace expansion: `a{b,c}d` gives `abd` and `acd`. Groups multiply in order and may nest. A brace without
 * a match, or a group without a comma, stays as written.
 */
fun braceExpand(input: String): List<String> {
    for (open in input.indices) {
        if (input[open] != '{') continue
        var depth = 0
        val commas = mutableListOf<Int>()
        for (i in open until input.length) {
            when (input[i]) {
                '{' -> depth++
                ',' -> if (depth == 1) commas += i
                '}' -> if (--depth == 0) {
                    // A matched group with no top-level comma is left as written, and the outer
                    // loop tries the next '{', which may be inside it.
                    if (commas.isEmpty()) break
                    // Cuts between consecutive delimiters: in a{b,c}d the brace, comma and brace
                    // sit at 1, 3 and 5, giving b and c.
                    val alternatives = (listOf(open) + commas + i).zipWithNext { from, to -> input.substring(from + 1, to) }
                    val suffixes = braceExpand(input.substring(i + 1))
                    // Alternatives form the outer order, so {a,b}{1,2} gives a1, a2, b1, b2.
                    return alternatives.flatMap { braceExpand(it) }.flatMap { alternative ->
                        suffixes.map { input.substring(0, open) + alternative + it }
                    }
                }
            }
        }
    }
    // Reached when no '{' opens a matched group with a comma, so the input comes back unchanged;
    // an empty input gives a list holding one empty string.
    return listOf(input)
}
