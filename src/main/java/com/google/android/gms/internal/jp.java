/*
 * A single-method contract, so a round can be stored and called without knowing its class.
 */
package com.google.android.gms.internal;

/**
 * One round over a cipher's state. The byte arrays are the round's input and output block; a
 * round that works on its own state words leaves them untouched.
 */
interface jp {
    void a(byte[] plaintext, byte[] output);
}
