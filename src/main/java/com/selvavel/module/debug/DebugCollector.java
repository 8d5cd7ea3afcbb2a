/*
 * Declares an empty class, with no fields or methods.
 */
package com.selvavel.module.debug;

public class DebugCollector {
}
