/*
 * Declares an empty public class with no fields or methods.
 */
package com.velnedor.hilearning_mobile_02;

public class test2 {
}
