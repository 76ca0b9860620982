/* Stand-in for the property sheet binder the sources import, which no served package has. */
package com.l2fprod.common.demo;

import com.l2fprod.common.beans.DefaultBeanInfoResolver;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import java.beans.BeanInfo;

/**
 * Hands on to the served binder; that one looks the bean info up by class, so it is registered
 * there first.
 */
public class BeanBinder extends com.l2fprod.common.beans.BeanBinder {

    public BeanBinder(Object bean, PropertySheetPanel sheet, BeanInfo beanInfo) {
        super(register(bean, beanInfo), sheet, beanInfo);
    }

    private static Object[] register(Object bean, BeanInfo beanInfo) {
        DefaultBeanInfoResolver.addBeanInfo(bean.getClass(), beanInfo);
        return new Object[]{bean};
    }
}
