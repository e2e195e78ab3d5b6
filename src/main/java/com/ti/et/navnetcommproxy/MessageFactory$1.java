/*
 * Declares an empty package-private class that has no fields or methods.
 */
package com.ti.et.navnetcommproxy;

class MessageFactory$1 {
}
