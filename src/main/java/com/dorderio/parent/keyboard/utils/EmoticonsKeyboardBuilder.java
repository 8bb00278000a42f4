package com.dorderio.parent.keyboard.utils;

import com.dorderio.parent.keyboard.bean.EmoticonSetBean;

import java.util.ArrayList;

/**
 * 键盘的配置：要显示的表情套。
 */
public class EmoticonsKeyboardBuilder {
    private Builder builder;

    public EmoticonsKeyboardBuilder(Builder builder) {
        // Keeps a reference to builder, so later setter calls on it still affect this instance.
        this.builder = builder;
    }

    public ArrayList<EmoticonSetBean> getEmoticonSetBeanList() {
        // Returns the builder's own list, not a copy. A null list becomes a new empty list on each
        // call.
        ArrayList<EmoticonSetBean> list = builder.emoticonSetBeanList;
        return list == null ? new ArrayList<EmoticonSetBean>() : list;
    }

    public static class Builder {
        private ArrayList<EmoticonSetBean> emoticonSetBeanList;

        public Builder() {
        }

        public Builder setEmoticonSetBeanList(ArrayList<EmoticonSetBean> emoticonSetBeanList) {
            this.emoticonSetBeanList = emoticonSetBeanList;
            return this;
        }

        public EmoticonsKeyboardBuilder build() {
            return new EmoticonsKeyboardBuilder(this);
        }
    }
}
