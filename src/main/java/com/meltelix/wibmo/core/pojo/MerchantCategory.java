package com.meltelix.wibmo.core.pojo;

import java.io.Serializable;
import com.meltelix.wibmo.backend.pojo.*;

/** Server data, mapped by Gson. */
public class MerchantCategory implements Serializable {
    static final long serialVersionUID = 1L;

    private String category;
    private String categoryIcon;
    private String categoryIconWebp;
    private String categoryId;
    private java.util.List<MerchantSubCategory> merchantSubCategoryList;

    public String getCategory() {
        return category;
    }

    public String getCategoryIcon() {
        return categoryIcon;
    }

    public String getCategoryIconWebp() {
        return categoryIconWebp;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public java.util.List<MerchantSubCategory> getMerchantSubCategoryList() {
        return merchantSubCategoryList;
    }
}
