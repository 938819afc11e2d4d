/*
 * Enumerates two emit types, each carrying a short string code from getName.
 */
package cn.torsara.we;

public enum EmitTypes {
    CLICK_POINT("cp"),
    DB_INT("dbi");

    EmitTypes(String name){
        this.name = name;
    }

    private String name;

    public String getName() {
        return name;
    }
}
