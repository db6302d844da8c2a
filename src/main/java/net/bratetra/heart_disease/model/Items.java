package net.bratetra.heart_disease.model;

import java.io.Serializable;

/**
 * Items
 * 随访问题的选项实体类. Questions only holds and hands out the list; nothing reads an item.
 */
public class Items implements Serializable {
}
