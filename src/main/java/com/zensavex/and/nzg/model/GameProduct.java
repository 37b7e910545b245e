/*
 * Holds a role's id, level, server and name, together with a product id and the dext and ids
 * values, read from the game's JSON. Only the server id and role name have setters; the other
 * fields have getters only.
 */
package com.zensavex.and.nzg.model;

/**
 * The game's role and product data, as the game sends it in JSON.
 */
public class GameProduct {
    private String roleId;
    private String roleLevel;
    private String serverId;
    private String roleName;
    private String productId;
    private String dext;
    private String ids;

    public String getRoleId() {
        return roleId;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getProductId() {
        return productId;
    }

    public String getDext() {
        return dext;
    }

    public String getIds() {
        return ids;
    }
}
