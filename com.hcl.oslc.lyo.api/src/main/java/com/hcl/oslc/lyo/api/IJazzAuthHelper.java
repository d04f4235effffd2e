package com.hcl.oslc.lyo.api;

/**
 * Authentication context handed to {@link IGCHelper} calls.
 */
public interface IJazzAuthHelper {
}
