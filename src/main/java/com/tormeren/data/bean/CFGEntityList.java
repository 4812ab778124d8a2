package com.tormeren.data.bean;

import java.util.ArrayList;
import java.util.List;

public class CFGEntityList {
    public List<CFGEntity> gamepadList = new ArrayList<>();
    public List<CFGEntity> keydMosList = new ArrayList<>();
    public List<CFGEntity> v1List = new ArrayList<>();
}
