// Stand-in for ARouter's IProvider: a service reached by a route path; init runs once when it is
// first navigated to.
package com.alibaba.android.arouter.facade.template;

import android.content.Context;

public interface IProvider {
    void init(Context context);
}
