package com.mypos.glasssdk;

/**
 * Stand-in for the myPOS Glass SDK, which no registry here serves: the currencies a payment can
 * be made in.
 */
public enum Currency {
    BGN, CHF, CZK, DKK, EUR, GBP, HUF, NOK, PLN, RON, SEK, USD
}
