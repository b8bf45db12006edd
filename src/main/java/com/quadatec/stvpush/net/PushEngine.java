/*
 * Empty class with no fields or methods.
 */
package com.quadatec.stvpush.net;

public class PushEngine {
}
