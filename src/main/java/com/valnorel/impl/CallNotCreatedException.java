/*
 * Empty checked throwable with no fields that extends Throwable rather than Exception.
 */
package com.valnorel.impl;

public class CallNotCreatedException extends Throwable
{
}
