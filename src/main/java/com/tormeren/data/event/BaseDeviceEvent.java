package com.tormeren.data.event;

import java.io.Serializable;

/**
 * Base of the device events on the event bus; subscribers take it and test the subclass.
 */
public class BaseDeviceEvent implements Serializable {
}
