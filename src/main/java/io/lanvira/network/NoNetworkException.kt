package io.lanvira.network

/**
 * The failure returned when the device is confirmed offline and no request was tried.
 */
public object NoNetworkException : Exception("The device is not connected to the internet.")
