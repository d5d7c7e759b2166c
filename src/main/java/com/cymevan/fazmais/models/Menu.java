/*
 * Serializable menu entry with string fields and a buying-button choice. The constructors turn
 * null strings into "" and a null choice into CargaBuyingButtonVO.NULL_CHOICE, so freshly built
 * menus have no null fields. The setters apply no such defaults.
 */
package com.cymevan.fazmais.models;

import com.cymevan.fazmais.vo.CargaBuyingButtonVO;

import java.io.Serializable;

public class Menu implements Serializable {
    private String menuId;
    private String description;
    private String function;
    private String parentMenuId;
    private String data;
    private CargaBuyingButtonVO cargaBuyingButton;


    public Menu() { }


    public Menu(String menuId, String description, String function, String parentMenuId) {
        this.menuId = (menuId == null ? "" : menuId);
        this.description = (description == null ? "" : description);
        this.function = (function == null ? "" : function);
        this.parentMenuId = (parentMenuId == null ? "" : parentMenuId);
        // this.data is still null during construction, so in the first two constructors data
        // always ends up as "". Only the six-argument constructor can set it.
        this.data = (this.data == null ? "" : this.data);
        this.cargaBuyingButton = CargaBuyingButtonVO.NULL_CHOICE;
    }

    public Menu(String menuId, String description, String function, String parentMenuId, CargaBuyingButtonVO cargaBuyingButton) {
        this.menuId = (menuId == null ? "" : menuId);
        this.description = (description == null ? "" : description);
        this.function = (function == null ? "" : function);
        this.parentMenuId = (parentMenuId == null ? "" : parentMenuId);
        this.data = (this.data == null ? "" : this.data);
        this.cargaBuyingButton = (cargaBuyingButton == null ? CargaBuyingButtonVO.NULL_CHOICE : cargaBuyingButton);
    }

    /**
     * Here data comes before parentMenuId. Swapping two string arguments still compiles, but it
     * stores each value in the other field.
     */
    public Menu(String menuId, String description, String function, String data, String parentMenuId, CargaBuyingButtonVO cargaBuyingButton) {
        this.menuId = (menuId == null ? "" : menuId);
        this.description = (description == null ? "" : description);
        this.function = (function == null ? "" : function);
        this.parentMenuId = (parentMenuId == null ? "" : parentMenuId);
        this.data = (data == null ? "" : data);
        this.cargaBuyingButton = (cargaBuyingButton == null ? CargaBuyingButtonVO.NULL_CHOICE : cargaBuyingButton);
    }


    // Métodos Get / Set da classe


    public String getMenuId() {
        return menuId;
    }

    /**
     * The setters store null as given, so a menu that has passed through a setter can hold null
     * where the constructors would have put "".
     */
    public void setMenuId(String menuId) {
        this.menuId = menuId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public String getParentMenuId() {
        return parentMenuId;
    }

    public void setParentMenuId(String parentMenuId) {
        this.parentMenuId = parentMenuId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public CargaBuyingButtonVO getCargaBuyingButton() {
        return cargaBuyingButton;
    }

    /**
     * The int is an ordinal into values(). For example, 0 selects the first declared constant, and
     * a negative value or one at or beyond the constant count throws
     * ArrayIndexOutOfBoundsException. The getter, by contrast, returns the enum itself.
     */
    public void setCargaBuyingButton(int cargaBuyingButton) {
        this.cargaBuyingButton = CargaBuyingButtonVO.values()[cargaBuyingButton];
    }
}
