/*
 * Holds one country entry as a mutable value object, filled all at once through the six-argument
 * constructor or one field at a time through setters, with no checks or conversions. The getters
 * for name and code also print the value to standard output on every call.
 */
package com.jaltemex.common;

public class Country {
    private static Country sInstance;
    String name_country;
    String code_country;
    /**
     * Read and written through get_id and set_id.
     */
    String id;
    String server_count;
    int connections;

    /**
     * Stored exactly as given; neither the constructor nor setLoad limits its range.
     */
    float load;

    public Country() {
    }

    /**
     * Arguments run id first, then name, then code_country.
     * server_count is kept as text, not a number.
     */
    public Country(String id, String name, String code, String server_count, int connection, float load) {
        super();
        this.name_country = name;
        this.code_country = code;
        this.id = id;
        this.server_count = server_count;
        this.connections = connection;
        this.load = load;
    }

    public String getServer_count() {
        return server_count;
    }

    public void setServer_count(String server_count) {
        this.server_count = server_count;
    }

    public String get_id() {
        return id;
    }

    public void set_id(String _id) {
        this.id = _id;
    }

    public String getName_country() {
        System.out.println(" Country name are  "+name_country);
        return name_country;
    }

    public void setName_country(String name) {
        this.name_country = name;
    }

    public String getCode_country() {
        System.out.println( " Country name are code are  "+code_country);
        return code_country;
    }

    public void setCode_country(String code) {
        this.code_country = code;
    }

    public int getConnections() {
        return connections;
    }

    public void setConnections(int connections) {
        this.connections = connections;
    }

    public float getLoad() {
        return load;
    }

    public void setLoad(float load_value) {
        this.load = load_value;
    }
}
