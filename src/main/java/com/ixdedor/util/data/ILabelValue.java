/*
 * Contract for items exposing a display label and a string value.
 */
package com.ixdedor.util.data;

public interface ILabelValue
{
    String getLabel();
    String getValue();
}
