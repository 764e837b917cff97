package cube.service.whiteboard.model;

import java.util.List;

/**
 * The whiteboards that a query found.
 */
public class WhiteBoardInfo {

    /**
     * What the query callbacks receive.
     */
    public List<Whiteboard> whiteboards;
}
