/*
 * Declares an empty internal class with no members or behavior.
 */
package com.ixmerio.app

internal class ElevenAppBackportForwarding
