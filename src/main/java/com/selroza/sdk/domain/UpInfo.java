/*
 * Holds a single dyEscalation flag that is false until set. WancmsSDKAppService keeps one shared
 * instance.
 */
package com.selroza.sdk.domain;

public class UpInfo {
    public boolean dyEscalation;
}
