package com.tormeren.data.bean;

public class CFGEntity {
    public String title;
}
