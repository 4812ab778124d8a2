/*
 * Holds a single key of a binding, as id and name.
 */
package com.tormeren.data.bean;

import java.io.Serializable;

public class CFGSubPropertyKey implements Serializable {

    public int key_id;
    public String key;
}
