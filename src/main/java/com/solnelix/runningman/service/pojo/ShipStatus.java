/*
 * Procurement state of an item: either not yet procured or procurement finished.
 */
package com.solnelix.runningman.service.pojo;

public enum ShipStatus
{
    //未采购
    NO_PROCUREMENT,
    //采购完成
    PROCUREMENT_FINISH
}
