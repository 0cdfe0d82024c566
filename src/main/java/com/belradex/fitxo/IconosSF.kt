/*
 * Maps icon names to Material ImageVectors through one when expression that tests its branches
 * from top to bottom and returns the first one that matches. Most branches test a prefix, so
 * suffixed variants such as ".fill" or ".circle" share one icon. A few branches test exact
 * equality or put a "." on the prefix, so only the bare name or its dotted variants match. Four
 * branches return IconosPropios properties instead of Material icons. Matching is case-sensitive,
 * the function keeps no state, and any name no branch accepts returns null, including the empty
 * string, so the caller picks the fallback.
 */
package com.belradex.fitxo

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Accessible
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.automirrored.filled.DirectionsRun
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material.icons.filled.AccessibilityNew
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Backpack
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Battery2Bar
import androidx.compose.material.icons.filled.Bed
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Cabin
import androidx.compose.material.icons.filled.Celebration
import androidx.compose.material.icons.filled.Chair
import androidx.compose.material.icons.filled.Checkroom
import androidx.compose.material.icons.filled.CleanHands
import androidx.compose.material.icons.filled.CloseFullscreen
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.DirectionsBike
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.DownhillSkiing
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Eco
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.EditRoad
import androidx.compose.material.icons.filled.Emergency
import androidx.compose.material.icons.filled.EmojiPeople
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Euro
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.FamilyRestroom
import androidx.compose.material.icons.filled.Fastfood
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.Festival
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Functions
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Healing
import androidx.compose.material.icons.filled.HealthAndSafety
import androidx.compose.material.icons.filled.Hexagon
import androidx.compose.material.icons.filled.Hiking
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Hive
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.IceSkating
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LocalCafe
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.LocalParking
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Man
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material.icons.filled.MilitaryTech
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material.icons.filled.MonitorWeight
import androidx.compose.material.icons.filled.NorthEast
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Opacity
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material.icons.filled.Percent
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PhoneIphone
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.Pool
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Rowing
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.SelfImprovement
import androidx.compose.material.icons.filled.SetMeal
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Snowboarding
import androidx.compose.material.icons.filled.SouthEast
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.SportsBasketball
import androidx.compose.material.icons.filled.SportsGolf
import androidx.compose.material.icons.filled.SportsGymnastics
import androidx.compose.material.icons.filled.SportsHandball
import androidx.compose.material.icons.filled.SportsHockey
import androidx.compose.material.icons.filled.SportsMartialArts
import androidx.compose.material.icons.filled.SportsMma
import androidx.compose.material.icons.filled.SportsRugby
import androidx.compose.material.icons.filled.SportsScore
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material.icons.filled.SportsTennis
import androidx.compose.material.icons.filled.SportsVolleyball
import androidx.compose.material.icons.filled.Stadium
import androidx.compose.material.icons.filled.Stairs
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material.icons.filled.Support
import androidx.compose.material.icons.filled.Surfing
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Terrain
import androidx.compose.material.icons.filled.Thermostat
import androidx.compose.material.icons.filled.Thunderstorm
import androidx.compose.material.icons.filled.Toys
import androidx.compose.material.icons.filled.TrackChanges
import androidx.compose.material.icons.filled.Tram
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Umbrella
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.Watch
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material.icons.filled.Waves
import androidx.compose.material.icons.filled.WbCloudy
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material.icons.filled.Wc
import androidx.compose.material.icons.filled.Weekend
import androidx.compose.material.icons.filled.Woman
import androidx.compose.material.icons.filled.Work
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Mapea un nombre de icono de SF Symbols al
 * ImageVector equivalente de Material. Por prefijo; el orden importa (especifico antes
 * que general). Para iconos sin equivalente, `IconosPropios` (Mancuerna / Ecg / Pulmones / Tubos).
 * Si no hay mapeo, devuelve null.
 */
fun iconoSFMas(sf: String): ImageVector? = when {
    // — Genericos —
    sf == "mas" || sf == "plus" || sf.startsWith("plus.") -> Icons.Filled.Add
    // Both spellings end here: the exact word "papelera" and any name starting with "trash", so
    // "trash.fill" and "trash.circle" also give Delete.
    sf == "papelera" || sf.startsWith("trash") -> Icons.Filled.Delete
    // Exact match only, so a suffixed variant such as "bascula.fill" matches no branch and returns
    // null.
    sf == "bascula" -> Icons.Filled.MonitorWeight

    // — Ejercicio / movimiento —
    sf.startsWith("figure.stand.dress") -> Icons.Filled.Woman
    // The long prefix must be present in full, so a shorter name such as "figure.dress" matches no
    // branch and returns null.
    sf.startsWith("figure.dress.line.vertical.figure") -> Icons.Filled.Wc
    sf.startsWith("figure.and.child") -> Icons.Filled.FamilyRestroom
    sf.startsWith("figure.arms.open") -> Icons.Filled.AccessibilityNew
    sf.startsWith("figure.play") -> Icons.Filled.EmojiPeople
    // Any name continuing "figure.roll" lands here; "figure.rower" differs after "figure.ro" and
    // is left for its own branch below.
    sf.startsWith("figure.roll") -> Icons.AutoMirrored.Filled.Accessible
    sf.startsWith("figure.seated") -> Icons.Filled.Weekend
    sf.startsWith("figure.stairs") -> Icons.Filled.Stairs
    sf.startsWith("figure.hiking") || sf.startsWith("figure.climbing") -> Icons.Filled.Hiking
    // Running and elliptical share one figure; "figure.rugby" and "figure.rower" do not start with
    // "figure.run", so they reach their own branches.
    sf.startsWith("figure.run") || sf.startsWith("figure.elliptical") -> Icons.AutoMirrored.Filled.DirectionsRun
    sf.startsWith("figure.walk") -> Icons.AutoMirrored.Filled.DirectionsWalk
    // Indoor cycling, outdoor cycling and any name beginning with "bicycle" all map to the bike
    // icon.
    sf.startsWith("figure.indoor.cycle") || sf.startsWith("figure.outdoor.cycle") || sf.startsWith("bicycle") -> Icons.Filled.DirectionsBike
    sf.startsWith("figure.pool.swim") || sf.startsWith("figure.open.water.swim") || sf.startsWith("figure.water.fitness") -> Icons.Filled.Pool
    sf.startsWith("figure.surfing") -> Icons.Filled.Surfing
    sf.startsWith("figure.rower") -> Icons.Filled.Rowing
    sf.startsWith("figure.skating") -> Icons.Filled.IceSkating
    sf.startsWith("figure.snowboarding") -> Icons.Filled.Snowboarding
    sf.startsWith("figure.skiing") -> Icons.Filled.DownhillSkiing
    sf.startsWith("figure.basketball") -> Icons.Filled.SportsBasketball
    sf.startsWith("figure.soccer") -> Icons.Filled.SportsSoccer
    sf.startsWith("figure.volleyball") -> Icons.Filled.SportsVolleyball
    sf.startsWith("figure.handball") -> Icons.Filled.SportsHandball
    sf.startsWith("figure.hockey") -> Icons.Filled.SportsHockey
    sf.startsWith("figure.rugby") -> Icons.Filled.SportsRugby
    sf.startsWith("figure.golf") -> Icons.Filled.SportsGolf
    // Six racquet-sport prefixes collapse to one tennis icon; "figure.table.tennis" needs its own
    // test because it does not start with "figure.tennis".
    sf.startsWith("figure.tennis") || sf.startsWith("figure.table.tennis") ||
        sf.startsWith("figure.badminton") || sf.startsWith("figure.squash") ||
        sf.startsWith("figure.racquetball") || sf.startsWith("figure.pickleball") -> Icons.Filled.SportsTennis
    sf.startsWith("figure.boxing") || sf.startsWith("figure.kickboxing") -> Icons.Filled.SportsMma
    sf.startsWith("figure.martial.arts") || sf.startsWith("figure.taichi") -> Icons.Filled.SportsMartialArts
    sf.startsWith("figure.yoga") || sf.startsWith("figure.mind") || sf.startsWith("figure.pilates") -> Icons.Filled.SelfImprovement
    // A name starting with any of these seven prefixes gets the gymnastics figure.
    sf.startsWith("figure.dance") || sf.startsWith("figure.barre") || sf.startsWith("figure.flexibility") ||
        sf.startsWith("figure.cooldown") || sf.startsWith("figure.cross.training") ||
        sf.startsWith("figure.highintensity") || sf.startsWith("figure.mixed.cardio") -> Icons.Filled.SportsGymnastics
    // One of the four branches that return an IconosPropios property instead of a Material icon;
    // any name starting with "dumbbell" uses it.
    sf.startsWith("dumbbell") -> IconosPropios.mancuerna
    sf.startsWith("figure.core.training") || sf.startsWith("figure.strengthtraining") -> Icons.Filled.FitnessCenter
    sf.startsWith("sportscourt") -> Icons.Filled.Stadium
    // The dot in "shoe." accepts the bare word "shoe" and its dotted variants, while a name such
    // as "shoes" matches nothing here and, with no later rule, returns null.
    sf.startsWith("shoeprints") || sf == "shoe" || sf.startsWith("shoe.") -> Icons.AutoMirrored.Filled.DirectionsWalk
    sf.startsWith("waveform.path.ecg") -> IconosPropios.ecg
    // Must stay above the plain "bolt" branch near the end: "bolt.heart.fill" stops here with
    // MonitorHeart, whereas "bolt.fill" passes every branch until "bolt" returns Bolt.
    sf.startsWith("bolt.heart") -> Icons.Filled.MonitorHeart

    // — Salud / cuerpo —
    sf == "figure.stand" || sf == "figure.stand.fill" -> Icons.Filled.Man
    // Only the "heart.text" family is mapped; a plain "heart" or "heart.fill" matches no branch
    // and returns null.
    sf.startsWith("heart.text") -> Icons.Filled.HealthAndSafety
    sf.startsWith("brain") -> Icons.Filled.Psychology
    sf.startsWith("lungs") -> IconosPropios.pulmones
    // Any name beginning with these four letters maps to Air, whatever follows them.
    sf.startsWith("wind") -> Icons.Filled.Air
    // Checked before the bare "cross" prefix on the next line, which would otherwise also accept
    // "cross.case.fill" and give LocalHospital instead of MedicalServices.
    sf.startsWith("cross.case") -> Icons.Filled.MedicalServices
    // Takes every remaining "cross" name, e.g. "cross.fill".
    sf.startsWith("cross") -> Icons.Filled.LocalHospital
    sf.startsWith("staroflife") -> Icons.Filled.Emergency
    sf.startsWith("bandage") -> Icons.Filled.Healing
    sf.startsWith("testtube") -> IconosPropios.tubos
    sf.startsWith("thermometer") -> Icons.Filled.Thermostat
    // Only the double-bed family is mapped; "bed" on its own returns null.
    sf.startsWith("bed.double") -> Icons.Filled.Bed
    sf.startsWith("hands.and.sparkles") -> Icons.Filled.CleanHands
    sf.startsWith("hands.clap") -> Icons.Filled.Celebration
    // The singular "hand." prefix does not match "hands.clap" or "hands.and.sparkles", so these
    // three hand branches give the same results in any order.
    sf.startsWith("hand.raised") -> Icons.Filled.PanTool

    // — Cuerpo / nutricion —
    sf == "faceid" -> Icons.Filled.Face
    sf.startsWith("ruler") -> Icons.Filled.Straighten
    sf.startsWith("cup.and.saucer") -> Icons.Filled.LocalCafe
    sf.startsWith("takeoutbag") -> Icons.Filled.Fastfood
    sf.startsWith("fish") -> Icons.Filled.SetMeal
    sf.startsWith("leaf") -> Icons.Filled.Eco
    // Must precede the generic "drop" test on the next line, because "drop.halffull" also starts
    // with "drop" and would otherwise map to WaterDrop.
    sf.startsWith("drop.halffull") -> Icons.Filled.Opacity
    // Takes every other "drop" name, such as "drop.fill".
    sf.startsWith("drop") -> Icons.Filled.WaterDrop

    // — Meteo —
    sf.startsWith("cloud.bolt") -> Icons.Filled.Thunderstorm
    // "cloud.sun.rain" does not start with "cloud.rain", so it skips this branch and reaches the
    // "cloud.sun" branch below; "cloud.sun.bolt" skips the "cloud.bolt" branch above in the same
    // way.
    sf.startsWith("cloud.rain") || sf.startsWith("cloud.drizzle") -> Icons.Filled.Umbrella
    sf.startsWith("cloud.snow") || sf.startsWith("snowflake") -> Icons.Filled.AcUnit
    sf.startsWith("cloud.sun") -> Icons.Filled.WbCloudy
    // Fallback for any cloud name the more specific cloud prefixes above did not take, e.g.
    // "cloud.fill".
    sf.startsWith("cloud") -> Icons.Filled.Cloud
    // The dot is required, so "sun.max.fill" matches here, while the bare "sun" or a name such as
    // "sunrise" matches nothing and returns null.
    sf.startsWith("sun.max") || sf.startsWith("sun.") -> Icons.Filled.WbSunny
    sf.startsWith("water.waves") -> Icons.Filled.Waves
    sf.startsWith("mountain") -> Icons.Filled.Terrain

    // — Viaje / vida —
    sf.startsWith("cablecar") || sf.startsWith("tram") -> Icons.Filled.Tram
    sf.startsWith("bus") -> Icons.Filled.DirectionsBus
    // The two exclusions stop this branch from taking names that only share the first three
    // letters: "cart.fill" skips it and reaches the cart branch further down, and "carrot" skips
    // it and, with no other rule, returns null. "car.fill" still lands here.
    sf.startsWith("car") && !sf.startsWith("cart") && !sf.startsWith("carrot") -> Icons.Filled.DirectionsCar
    sf.startsWith("parkingsign") -> Icons.Filled.LocalParking
    sf.startsWith("road.lanes") -> Icons.Filled.EditRoad
    // && binds tighter than ||, so this reads as (starts with "point." and contains "path"
    // anywhere) or starts with "point.topleft.down.curvedto"; the second test accepts that prefix
    // even when "path" does not appear.
    sf.startsWith("point.") && sf.contains("path") || sf.startsWith("point.topleft.down.curvedto") -> Icons.Filled.Route
    // Checked before the generic "house" prefix on the next line, which would otherwise turn
    // "house.lodge" into Home.
    sf.startsWith("house.lodge") -> Icons.Filled.Cabin
    sf.startsWith("house") -> Icons.Filled.Home
    // The two specific building prefixes come first because "building.columns" and "building.2"
    // also start with "building" and would otherwise return Business.
    sf.startsWith("building.columns") -> Icons.Filled.AccountBalance
    sf.startsWith("building.2") -> Icons.Filled.Apartment
    sf.startsWith("building") -> Icons.Filled.Business
    sf.startsWith("tent") -> Icons.Filled.Festival
    sf.startsWith("backpack") -> Icons.Filled.Backpack
    sf.startsWith("tshirt") -> Icons.Filled.Checkroom
    sf.startsWith("teddybear") -> Icons.Filled.Toys
    sf.startsWith("chair") -> Icons.Filled.Chair
    sf.startsWith("cart") -> Icons.Filled.ShoppingCart
    sf.startsWith("creditcard") -> Icons.Filled.CreditCard
    sf.startsWith("eurosign") -> Icons.Filled.Euro
    sf.startsWith("ticket") -> Icons.Filled.ConfirmationNumber
    // Any name starting with "tag", including "tag.fill", maps to LocalOffer.
    sf.startsWith("tag") -> Icons.Filled.LocalOffer

    // — Academico / viajes —
    sf.startsWith("lifepreserver") -> Icons.Filled.Support
    sf.startsWith("graduationcap") -> Icons.Filled.School
    sf.startsWith("briefcase") -> Icons.Filled.Work
    sf.startsWith("wrench") -> Icons.Filled.Build
    // Exact "globe" or a dotted variant; a longer word that only begins with these letters is not
    // accepted.
    sf == "globe" || sf.startsWith("globe.") -> Icons.Filled.Public

    // — Dispositivos / comunicacion —
    sf.startsWith("applewatch") -> Icons.Filled.Watch
    // "iphone" does not start with "phone", so this branch and the next one never compete for the
    // same name.
    sf == "iphone" || sf.startsWith("iphone.") -> Icons.Filled.PhoneIphone
    sf.startsWith("phone") -> Icons.Filled.Phone
    // Every battery name maps to one fixed icon, whatever level its suffix names.
    sf.startsWith("battery") -> Icons.Filled.Battery2Bar
    sf.startsWith("video") -> Icons.Filled.Videocam
    // Exact "photo" or a dotted variant such as "photo.fill".
    sf == "photo" || sf.startsWith("photo.") -> Icons.Filled.Photo

    // — Alertas / avisos —
    sf.startsWith("bell.badge") -> Icons.Filled.NotificationsActive
    // Reached only by bell names without the "bell.badge" prefix, which the branch above sends to
    // NotificationsActive; "bell.fill" gives Notifications.
    sf.startsWith("bell") -> Icons.Filled.Notifications
    sf.startsWith("exclamationmark.triangle") -> Icons.Filled.Warning
    sf.startsWith("exclamationmark.bubble") -> Icons.Filled.Feedback
    // The two specific exclamationmark prefixes are tested first; every other one, such as
    // "exclamationmark.circle", falls to Error here.
    sf.startsWith("exclamationmark") -> Icons.Filled.Error

    // — Perfil / cuenta —
    sf.startsWith("bubble") -> Icons.Filled.Forum
    // Must precede the shorter "person.crop.circle" prefix on the next line, which also matches
    // this longer name.
    sf.startsWith("person.crop.circle.badge.exclamationmark") -> Icons.Filled.PersonOff
    // A plain "person" or "person.fill" reaches no branch and returns null.
    sf.startsWith("person.crop.circle") -> Icons.Filled.AccountCircle
    sf.startsWith("checkmark.shield") -> Icons.Filled.VerifiedUser
    // "checkmark.shield" does not start with "shield", which is why it needs the separate branch
    // above.
    sf.startsWith("shield") -> Icons.Filled.Shield
    sf.startsWith("lock") -> Icons.Filled.Lock
    sf.startsWith("key") -> Icons.Filled.Key
    // Checked before the plain "eye" prefix, which would otherwise accept "eye.slash" and give
    // Visibility.
    sf.startsWith("eye.slash") -> Icons.Filled.VisibilityOff
    sf.startsWith("eye") -> Icons.Filled.Visibility
    sf.startsWith("character.book") -> Icons.Filled.Translate
    // Exact "bookmark" gets the outline icon and any suffixed form, e.g. "bookmark.fill", gets the
    // filled one; both tests sit above the "book" prefix below, which would otherwise turn them
    // into MenuBook.
    sf == "bookmark" -> Icons.Filled.BookmarkBorder
    sf.startsWith("bookmark") -> Icons.Filled.Bookmark

    // — General —
    sf.startsWith("book") -> Icons.AutoMirrored.Filled.MenuBook
    // Comes before the generic "doc" prefix, which would otherwise also take "doc.richtext" and
    // give Description.
    sf.startsWith("doc.richtext") -> Icons.AutoMirrored.Filled.Article
    sf.startsWith("doc") -> Icons.Filled.Description
    // Comes before the generic "list" prefix, which would otherwise take this longer name and give
    // ListAlt.
    sf.startsWith("list.bullet.clipboard") -> Icons.AutoMirrored.Filled.Assignment
    sf.startsWith("list") -> Icons.AutoMirrored.Filled.ListAlt
    sf.startsWith("slider") -> Icons.Filled.Tune
    sf.startsWith("pencil") -> Icons.Filled.Edit
    sf.startsWith("link") -> Icons.Filled.Link
    sf.startsWith("paperplane") -> Icons.AutoMirrored.Filled.Send
    sf.startsWith("square.and.arrow.down") -> Icons.Filled.Download
    sf.startsWith("square.grid") -> Icons.Filled.GridView
    sf.startsWith("square.stack") -> Icons.Filled.Layers
    // Only this badge variant is mapped; a plain "calendar" returns null.
    sf.startsWith("calendar.badge.checkmark") -> Icons.Filled.EventAvailable
    // Only this variant is mapped; a plain "clock" returns null.
    sf.startsWith("clock.arrow.circlepath") -> Icons.Filled.History
    sf.startsWith("hourglass") -> Icons.Filled.HourglassEmpty
    sf.startsWith("arrow.triangle.2.circlepath") -> Icons.Filled.Sync
    sf.startsWith("arrow.up.and.down") -> Icons.Filled.SwapVert
    // Must precede "arrow.down.right" on the next line, which also matches this longer name and
    // would give SouthEast.
    sf.startsWith("arrow.down.right.and.arrow.up.left") -> Icons.Filled.CloseFullscreen
    sf.startsWith("arrow.down.right") -> Icons.Filled.SouthEast
    sf.startsWith("arrow.up.right") -> Icons.Filled.NorthEast
    // Only rightward arrows are mapped here; a name such as "arrow.left" reaches no branch and
    // returns null.
    sf.startsWith("arrow.right") -> Icons.AutoMirrored.Filled.ArrowForward

    // — Rendimiento / medicion deportiva —
    sf.startsWith("chart.bar") -> Icons.Filled.BarChart
    sf.startsWith("gauge") || sf.startsWith("speedometer") || sf.startsWith("metronome") -> Icons.Filled.Speed
    // Exact matches only, here and on the next line; suffixed forms return null.
    sf == "percent" -> Icons.Filled.Percent
    sf == "sum" -> Icons.Filled.Functions
    // Exact "target" or any name starting with "scope".
    sf == "target" || sf.startsWith("scope") -> Icons.Filled.TrackChanges
    sf.startsWith("medal") || sf.startsWith("laurel") -> Icons.Filled.MilitaryTech
    // Only the checkered flag is mapped; a plain "flag" returns null.
    sf.startsWith("flag.checkered") -> Icons.Filled.SportsScore
    sf.startsWith("circles.hexagongrid") -> Icons.Filled.Hive
    sf.startsWith("hexagon") -> Icons.Filled.Hexagon
    // Last stop for any "bolt" name; "bolt.heart" names never get here because the earlier branch
    // returns first.
    sf.startsWith("bolt") -> Icons.Filled.Bolt
    // Exact "apple.intelligence" or any name starting with "wand"; a name that reaches past this
    // branch falls to the else and returns null.
    sf == "apple.intelligence" || sf.startsWith("wand") -> Icons.Filled.AutoAwesome

    else -> null
}
