package com.torverix.popplayer

/** Programa actual y siguiente. */
data class EpgNowNext(val now: String?, val next: String?)
