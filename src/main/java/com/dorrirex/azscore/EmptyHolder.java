/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.dorrirex.azscore;

public class EmptyHolder {
}
