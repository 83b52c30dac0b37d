/*
 * How often something shows: never, once or always, ordinals 0 to 2.
 */
package com.dordavia.sling.types;

public enum ShowFrequency {
    never, once, always
}
