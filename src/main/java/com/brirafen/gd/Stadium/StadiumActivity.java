package com.brirafen.gd.Stadium;

import com.brirafen.gd.Base.BaseActivity;

public class StadiumActivity extends BaseActivity {

    /**
     * The chosen concert, date, zone, row and seat with the seat's control data (comma-separated).
     */
    public static class ConcertAllData {
        private String name = "";
        private String date = "";
        private int dateIndex;
        private String zone = "";
        private int zoneIndex;
        private String row = "";
        private int rowIndex;
        private String seat = "";
        private int seatIndex;
        private String controlData = "";

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }

        public String getDate() { return date; }
        public void setDate(String date) { this.date = date; }

        public int getDateIndex() { return dateIndex; }
        public void setDateIndex(int dateIndex) { this.dateIndex = dateIndex; }

        public String getZone() { return zone; }
        public void setZone(String zone) { this.zone = zone; }

        public int getZoneIndex() { return zoneIndex; }
        public void setZoneIndex(int zoneIndex) { this.zoneIndex = zoneIndex; }

        public String getRow() { return row; }
        public void setRow(String row) { this.row = row; }

        public int getRowIndex() { return rowIndex; }
        public void setRowIndex(int rowIndex) { this.rowIndex = rowIndex; }

        public String getSeat() { return seat; }
        public void setSeat(String seat) { this.seat = seat; }

        public int getSeatIndex() { return seatIndex; }
        public void setSeatIndex(int seatIndex) { this.seatIndex = seatIndex; }

        public String getControlData() { return controlData; }
        public String getControlDataOrignal() { return controlData; }
        public void setControlData(String controlData) { this.controlData = controlData; }
    }
}
