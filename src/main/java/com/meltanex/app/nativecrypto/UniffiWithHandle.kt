/*
 * Declares an empty singleton object that has no members.
 */
package com.meltanex.app.nativecrypto

object UniffiWithHandle
