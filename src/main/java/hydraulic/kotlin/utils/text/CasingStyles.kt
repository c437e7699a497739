/*
 * Converts identifiers between casing styles: the source style is detected, the string is split
 * into words, and the words are joined in the target style. Each enum constant supplies a
 * whole-string match regex plus its own split and join rules, built from the shared pattern
 * constants below. Detection tries constants in declaration order and takes the first match, so
 * overlapping patterns resolve by order: "Abc" becomes PASCAL_CASE and "abc" becomes KEBAB_CASE.
 */
package hydraulic.kotlin.utils.text

enum class CasingStyle {

    CAMEL_CASE {

      // Zero-width lookarounds split before a capital that follows a lowercase letter or digit,
      // and before the last capital of an uppercase run followed by lowercase: "parseHTTPResponse"
      // gives [parse, HTTP, Response].
      private val splitRegex: Regex =
          Regex("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z0-9])")

      private val matchRegex: Regex = Regex("[a-z]+($capitalizedWord)+")

      // The first word is lowercased whole, even an acronym; an empty list throws
      // NoSuchElementException from first().
      override fun join(words: List<String>): String =
          words.drop(1).joinToString("", words.first().lowercase(), transform = { it.capitalizeKeepingAcronym() })

      override fun split(word: String): List<String> = splitRegex.split(word)

      override fun match(word: String): Boolean = matchRegex.matches(word)
    },

    PASCAL_CASE {

      private val matchRegex: Regex = Regex("($capitalizedWord)+")

      override fun join(words: List<String>): String =
          words.joinToString("", transform = { it.capitalizeKeepingAcronym() })

      override fun split(word: String): List<String> = CAMEL_CASE.split(word)

      override fun match(word: String): Boolean = matchRegex.matches(word)
    },

    NATURAL_TITLE_CASE {

      private val matchRegex: Regex =
          Regex("($acronym|$capitalizedWord)( ($acronym|$capitalizedWord))*")

      override fun join(words: List<String>): String =
          words.joinToString(" ", transform = { it.capitalizeKeepingAcronym() })

      override fun split(word: String): List<String> = word.split(" ")

      override fun match(word: String): Boolean = matchRegex.matches(word)
    },

    KEBAB_CASE {

      private val matchRegex: Regex = Regex("[a-z][a-z0-9]*(-[a-z][a-z0-9]*)*")

      // Lowercasing the joined result also lowercases acronyms.
      override fun join(words: List<String>): String = words.joinToString("-").lowercase()

      override fun split(word: String): List<String> = word.split("-")

      override fun match(word: String): Boolean = matchRegex.matches(word)
    },

    NATURAL_CASE {

      private val matchRegex: Regex = Regex("$word( $word)*")

      // Example: [my, HTTP, Client] gives "My HTTP client".
      override fun join(words: List<String>): String = buildList {
        add(words.first().capitalizeKeepingAcronym())
        words.drop(1).forEach { add(it.lowercaseKeepingAcronym()) }
      }.joinToString(" ")

      override fun split(word: String): List<String> = word.split(" ")

      override fun match(word: String): Boolean = matchRegex.matches(word)
    };

    abstract fun join(words: List<String>): String

    abstract fun split(word: String): List<String>

    abstract fun match(word: String): Boolean

    companion object {

      /**
       * Throws when no pattern matches, for example on any string containing an underscore.
       */
      fun detect(string: String): CasingStyle =
          CasingStyle.values().find { it.match(string) }
              ?: throw IllegalArgumentException("Could not detect casing style of word: '$string'")
    }
  }

fun String.splitByStyle(style: CasingStyle): List<String> {
  require(style.match(this)) { "Input string doesn't match $style: '$this'" }
  return style.split(this)
}

fun List<String>.joinWithCasingStyle(style: CasingStyle): String = style.join(this)

/**
 * The source style comes from detection, so for ambiguous input the split rule depends on
 * declaration order.
 */
fun String.toCasingStyle(style: CasingStyle): String =
    CasingStyle.detect(this).split(this).joinWithCasingStyle(style)

private const val word: String = "[A-Za-z0-9]+"

private const val acronym: String = "[A-Z0-9]+"

private const val capitalizedWord: String = "[A-Z][a-z0-9]*"

// A word made only of uppercase characters is treated as an acronym and left unchanged.
private fun String.capitalizeKeepingAcronym(): String =
    if (all { it.isUpperCase() }) this else replaceFirstChar { it.uppercaseChar() }

/**
 * A digit is not uppercase, so "HTTP2" is lowercased to "http2".
 */
private fun String.lowercaseKeepingAcronym(): String = if (all { it.isUpperCase() }) this else lowercase()
