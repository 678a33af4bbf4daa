// AIR运行时的替身（stand-in）：真机上由AIR运行时提供，这里只留被调用的成员
package com.adobe.fre;

public interface FREFunction {
    FREObject call(FREContext context, FREObject[] args);
}
