package app.core.keyvalue.api

/** A store of values by key. */
interface KeyValueRepository
