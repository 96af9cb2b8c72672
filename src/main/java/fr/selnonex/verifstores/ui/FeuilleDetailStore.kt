package fr.selnonex.verifstores.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import fr.selnonex.verifstores.core.EtatStore
import fr.selnonex.verifstores.core.Releve
import fr.selnonex.verifstores.core.Store
import fr.selnonex.verifstores.core.TypeStore

/** Écran à compléter : il ne fait encore que nommer son onglet. */
@Composable
fun FeuilleDetailStore(
    store: Store,
    historique: List<Releve>,
    onFermer: () -> Unit,
    onValider: (etat: EtatStore, type: TypeStore, terrasse: Boolean?, commentaire: String, photos: List<String>) -> Unit,
) {
    Text("Fiche du store")
}
