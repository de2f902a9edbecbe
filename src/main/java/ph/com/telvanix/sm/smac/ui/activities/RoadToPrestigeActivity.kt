/*
 * Displays the road-to-prestige layout under its title; the activity sets up nothing else.
 */
package ph.com.telvanix.sm.smac.ui.activities

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import ph.com.telvanix.sm.smac.R

class RoadToPrestigeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_road_to_prestige)
        title = "Road to Prestige"
    }
}
