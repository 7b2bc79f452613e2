// Stand-in for Aspose.Cells, handing the work on to Apache POI (the real library is not available here).
package com.aspose.cells;

/** LookAtType: 0 contains, 1 starts with, 2 ends with, 3 entire content. LookInType is not used: values are searched. */
public class FindOptions {
    int lookAtType;

    public void setLookAtType(int lookAtType) {
        this.lookAtType = lookAtType;
    }

    public void setLookInType(int lookInType) {
    }
}
