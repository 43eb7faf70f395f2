package unnamed;

public final class AdTypeInfo {
    /**
     * type of the ad unit.
     */
    public int type;

    /**
     * id of the ad unit.
     */
    public String id;

    @Override
    public final String toString() {
    // Debug form only: type 3 and id "a1" give " type 3," then "ida1".
    return
        "{ \n" +
        " type " + type + ",\n" +
        "id" + id + "\n" +
        " } \n";
    }
}
