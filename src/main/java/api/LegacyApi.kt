package api

/** Retrofit interface of the older endpoints; the app calls none of them. */
interface LegacyApi
