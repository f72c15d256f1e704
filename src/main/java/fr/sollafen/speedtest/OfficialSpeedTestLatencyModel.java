/*
 * Declares an empty public class with no fields or methods.
 */
package fr.sollafen.speedtest;

public class OfficialSpeedTestLatencyModel
{
}
