// Stand-in for ARouter's IProvider: a service that ARouter creates once and returns from navigation().
package com.alibaba.android.arouter.facade.template;

import android.content.Context;

public interface IProvider {

    void init(Context context);
}
