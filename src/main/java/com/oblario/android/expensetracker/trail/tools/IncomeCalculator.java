/*
 * Declares an empty class with no fields or methods.
 */
package com.oblario.android.expensetracker.trail.tools;

public class IncomeCalculator {
}
