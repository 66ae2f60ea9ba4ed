/*
 * Callback through which a parent tab control learns which child view it switched to.
 */
package com.taltarel.view;

//可以切换主显示Tab的view，继承该接口后统一接口方法，可用于父Tab控件切换子Tab后的标题处理
public interface ViewChangeListener {
	void OnViewChange(int view);
}
