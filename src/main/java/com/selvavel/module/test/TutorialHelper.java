/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.selvavel.module.test;

public class TutorialHelper {
}
