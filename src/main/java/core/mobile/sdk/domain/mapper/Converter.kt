/*
 * A one-way mapping, contravariant in its input and covariant in its output.
 */
package core.mobile.sdk.domain.mapper

interface Converter<in I, out O> {
    fun convert(input: I): O
}
