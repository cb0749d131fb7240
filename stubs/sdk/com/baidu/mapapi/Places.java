// Stand-in helper for the Baidu SDK stand-ins (not a class of the real SDK): the places that the
// location, geocoder and suggestion stand-ins answer from, read from stubs/sdk/places.txt
// (relative to the working directory; tests and the start run from the project root).
package com.baidu.mapapi;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class Places {

    /** 每个地点：{名称, 城市, 区县, 纬度, 经度} */
    public static List<String[]> all() {
        List<String[]> places = new ArrayList<String[]>();
        try {
            for (String line : Files.readAllLines(Paths.get("stubs/sdk/places.txt"), StandardCharsets.UTF_8)) {
                if (!line.startsWith("#") && line.contains(",")) {
                    places.add(line.split(","));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read stubs/sdk/places.txt", e);
        }
        return places;
    }
}
