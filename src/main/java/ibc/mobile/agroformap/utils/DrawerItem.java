/*
 * Pairs a drawer entry's label with the resource id of its image; both can be replaced after
 * construction.
 */
package ibc.mobile.agroformap.utils;

public class DrawerItem {

  String ItemName;
  int imgResID;

  public DrawerItem(String itemName,  int imgResID) {
    super();
    this.ItemName = itemName;
    this.imgResID = imgResID;
  }

  public String getItemName() {
    return ItemName;
  }

  public void setItemName(String itemName) {
	  ItemName = itemName;
  }

  public int getImgResID() {
    return imgResID;
  }

  public void setImgResID(int imgResID) {
    this.imgResID = imgResID;
  }

}
