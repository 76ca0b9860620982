/* Stand-in for the property sheet binder the sources import, which no served package has. */
package com.l2fprod.common.demo;

import com.l2fprod.common.propertysheet.Property;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.util.Objects;

/**
 * Shows the bean's properties in the sheet and writes the sheet's edits back to the bean. The
 * served sheet also reports the values it reads from the bean as changes; a value the bean already
 * holds is not written again.
 */
public class BeanBinder {

    public BeanBinder(Object bean, PropertySheetPanel sheet, BeanInfo beanInfo) {
        sheet.setProperties(beanInfo.getPropertyDescriptors());
        sheet.readFromObject(bean);
        sheet.addPropertySheetChangeListener(event -> {
            Property property = (Property) event.getSource();
            try {
                for (PropertyDescriptor descriptor : beanInfo.getPropertyDescriptors()) {
                    if (descriptor.getName().equals(property.getName())
                            && Objects.equals(descriptor.getReadMethod().invoke(bean), property.getValue())) {
                        return;
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            property.writeToObject(bean);
        });
    }
}
