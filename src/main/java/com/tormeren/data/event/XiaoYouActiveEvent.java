package com.tormeren.data.event;

/**
 * The helper service became active; the main screen turns to its device page.
 */
public class XiaoYouActiveEvent {
}
