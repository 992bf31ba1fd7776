/*
 * A two-way mapping: reverse maps B back to A.
 */
package core.mobile.sdk.domain.mapper

interface ReversibleConverter<A, B> : Converter<A, B> {
    fun reverse(input: B): A
}
