/*
 * Orders DictBean objects ascending by the int value of their sort field, comparing with < and >
 * rather than subtracting, so the result cannot overflow.
 */
package com.prineza.dictionary;

import com.prineza.dictionary.bsd.DictBean;

import java.util.Comparator;

class Comp implements Comparator {
  public int compare(Object o1, Object o2) // 对List对象进行排序
  {
    DictBean d1 = (DictBean) o1;
    DictBean d2 = (DictBean) o2;

    if (d1.sort.intValue() > d2.sort.intValue())
    {
      return 1;
    }
    else if (d1.sort.intValue() < d2.sort.intValue())
    {
      return -1;
    }
    return 0;
  }
}
