/*
 * Stand-in for the host's API: the error a collector's start() may raise.
 */
package com.ibm.jac;

public class JACException extends Exception {
}
